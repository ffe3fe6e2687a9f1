package com.valrolin.cloudreve.core.network.dto

import kotlinx.serialization.*

/** lastModified is in milliseconds. */
@Serializable
data class CreateUploadSessionRequest(
    val uri: String,
    val size: Long,
    @SerialName("last_modified") val lastModified: Long,
    @SerialName("mime_type") val mimeType: String? = null,
)

/** chunkSize 0 means the whole file goes as chunk 0. */
@Serializable
data class UploadSessionDto(
    @SerialName("session_id") val sessionId: String,
    @SerialName("chunk_size") val chunkSize: Long = 0,
    val uri: String? = null,
)
