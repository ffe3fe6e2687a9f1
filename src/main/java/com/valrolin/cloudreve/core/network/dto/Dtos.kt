/*
 * Serializable request and response bodies for the server's JSON API; @SerialName maps snake_case
 * keys, and the default values let decoding go through when optional fields are missing.
 */
package com.valrolin.cloudreve.core.network.dto

import kotlinx.serialization.*

@Serializable
data class FileDto(
    val type: Int = 0,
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

/**
 * An absent files key decodes to an empty list, and pagination is null when the response omits it.
 */
@Serializable
data class ListResponse(val files: List<FileDto> = emptyList(), val pagination: PaginationDto? = null)

@Serializable
data class PaginationDto(@SerialName("next_token") val nextToken: String? = null)

@Serializable
data class BatchFileRequest(val uris: List<String>)

/**
 * One body serves both move and copy; the copy flag tells them apart and defaults to false.
 */
@Serializable
data class MoveCopyFileRequest(val uris: List<String>, val dst: String, val copy: Boolean = false)

@Serializable
data class ThumbnailDto(val url: String? = null, val obfuscated: Boolean? = null)

@Serializable
data class DownloadUrlRequest(val uris: List<String>)

/**
 * url falls back to an empty string when the response has no url.
 */
@Serializable
data class DownloadUrlDto(val url: String = "")

@Serializable
data class ShareDto(val id: String, val url: String, val password: String? = null, val expires: String? = null)

@Serializable
data class LoginRequest(val email: String, val password: String)

/**
 * The one-time code and session_id are both required, so neither can be left out of the body.
 */
@Serializable
data class TwoFactorRequest(val otp: String, @SerialName("session_id") val sessionId: String)

@Serializable
data class RefreshTokenRequest(@SerialName("refresh_token") val refreshToken: String)

/**
 * Neither token has a default, so a response missing either one fails to decode instead of
 * yielding an empty token.
 */
@Serializable
data class TokenDto(@SerialName("access_token") val accessToken: String, @SerialName("refresh_token") val refreshToken: String)

@Serializable
data class UserDto(val id: String)

@Serializable
data class LoginResponse(val user: UserDto, val token: TokenDto)

/**
 * TransferScheduler fills last_modified with the current time and mime_type with a guess from the
 * file name, which can be null.
 */
@Serializable
data class CreateUploadSessionRequest(
    val uri: String,
    val size: Long,
    @SerialName("last_modified") val lastModified: Long,
    @SerialName("mime_type") val mimeType: String? = null,
)

/**
 * chunk_size defaults to 0 when absent; TransferScheduler sends any value of 0 or less as a single
 * chunk holding the whole file.
 */
@Serializable
data class UploadSessionDto(
    @SerialName("session_id") val sessionId: String,
    @SerialName("chunk_size") val chunkSize: Long = 0,
)
