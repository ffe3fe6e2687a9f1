package com.valrolin.cloudreve.core.domain.model

enum class FileType { Folder, Image, Audio, Video, Document, Other }

data class FileNode(
    val uri: CloudreveUri,
    val name: String,
    val type: FileType,
    val size: Long,
    val mimeType: String?,
    val updatedAtEpochMillis: Long,
    val createdAtEpochMillis: Long = updatedAtEpochMillis,
    val isFavorite: Boolean = false,
    val thumbnailUrl: String? = null,
)

data class FileDetails(
    val uri: CloudreveUri,
    val name: String,
    val type: FileType,
    val size: Long,
    val mimeType: String?,
    val createdAtEpochMillis: Long,
    val updatedAtEpochMillis: Long,
    val storagePolicy: String?,
    val storageUsed: Long?,
    val latitude: Double?,
    val longitude: Double?,
)

data class ShareLink(val id: String, val url: String, val password: String?, val expires: String?)

enum class TransferType { Upload, Download }

enum class TransferStatus { Queued, Running, Completed, Failed }

data class TransferTask(
    val id: String,
    val type: TransferType,
    val name: String,
    val source: String,
    val target: String,
    val status: TransferStatus = TransferStatus.Queued,
    val bytesDone: Long = 0,
    val totalBytes: Long = 0,
    val uploadSessionId: String? = null,
    val uploadUri: String? = null,
    val error: String? = null,
) {
    val progress: Float get() = if (totalBytes > 0) bytesDone.toFloat() / totalBytes else 0f
}
