package com.valrolin.cloudreve.core.network.dto

import kotlinx.serialization.*

/** A file or folder (type 1); path is its canonical cloudreve:// URI. */
@Serializable
data class FileDto(
    val type: Int = 0,
    val id: String? = null,
    val name: String = "",
    val size: Long = 0,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
    val path: String? = null,
    val metadata: Map<String, String>? = null,
    @SerialName("extended_info") val extendedInfo: ExtendedInfoDto? = null,
)

@Serializable
data class ExtendedInfoDto(
    @SerialName("storage_policy") val storagePolicy: StoragePolicyDto? = null,
    @SerialName("storage_used") val storageUsed: Long? = null,
)

@Serializable
data class StoragePolicyDto(val name: String? = null)

@Serializable
data class ListResponse(
    val files: List<FileDto> = emptyList(),
    val pagination: PaginationDto? = null,
)

@Serializable
data class PaginationDto(@SerialName("next_token") val nextToken: String? = null)

@Serializable
data class BatchFileRequest(val uris: List<String>)

/** dst is the destination folder. */
@Serializable
data class MoveCopyFileRequest(
    val uris: List<String>,
    val dst: String,
    val copy: Boolean = false,
)

@Serializable
data class ThumbnailDto(
    val url: String? = null,
    val obfuscated: Boolean? = null,
    val expires: String? = null,
)

@Serializable
data class DownloadUrlRequest(
    val uris: List<String>,
    val download: Boolean = true,
)

@Serializable
data class DownloadUrlDto(val url: String = "")

@Serializable
data class ShareDto(
    val id: String,
    val url: String,
    val password: String? = null,
    val expires: String? = null,
)
