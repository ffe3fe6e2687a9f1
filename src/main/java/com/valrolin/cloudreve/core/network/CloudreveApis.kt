package com.valrolin.cloudreve.core.network

import com.valrolin.cloudreve.core.network.dto.*
import kotlinx.serialization.json.*
import okhttp3.*
import retrofit2.http.*

interface FileApi {
    @GET("file")
    suspend fun list(
        @Query("uri") uri: String,
        @Query("page_size") pageSize: Int,
        @Query("next_page_token") nextPageToken: String?,
    ): ApiResponse<ListResponse>

    @POST("file/create")
    suspend fun create(@Body body: CreateFileRequest): ApiResponse<FileDto>

    @HTTP(method = "DELETE", path = "file", hasBody = true)
    suspend fun delete(@Body body: BatchFileRequest): ApiResponse<JsonElement>

    @POST("file/move")
    suspend fun move(@Body body: MoveCopyFileRequest): ApiResponse<JsonElement>

    suspend fun copy(body: MoveCopyFileRequest) = move(body.copy(copy = true))

    @GET("file/info?extended=true")
    suspend fun getInfo(@Query("uri") uri: String): ApiResponse<FileDto>

    @GET("file/thumb")
    suspend fun getThumbnail(@Query("uri") uri: String): ApiResponse<ThumbnailDto>

    @POST("file/url")
    suspend fun createDownloadUrl(@Body body: DownloadUrlRequest): ApiResponse<DownloadUrlResponse>
}

interface ShareApi {
    @PUT("share")
    suspend fun createShare(@Body body: CreateShareRequest): ApiResponse<ShareDto>
}

interface AuthApi {
    @GET("site/ping")
    suspend fun ping(): ApiResponse<JsonElement>

    @POST("session/token")
    suspend fun login(@Body body: LoginRequest): ApiResponse<JsonElement>

    @POST("session/token/2fa")
    suspend fun twoFactor(@Body body: TwoFactorRequest): ApiResponse<LoginResponse>

    @HTTP(method = "DELETE", path = "session/token", hasBody = true)
    suspend fun signOut(@Body body: RefreshTokenRequest): ApiResponse<JsonElement>
}

interface UploadApi {
    @PUT("file/upload")
    suspend fun createUploadSession(@Body body: CreateUploadSessionRequest): ApiResponse<UploadSessionDto>

    @POST("file/upload/{sessionId}/{index}")
    suspend fun uploadChunk(
        @Path("sessionId") sessionId: String,
        @Path("index") index: Int,
        @Body body: RequestBody,
    ): ApiResponse<JsonElement>

    @HTTP(method = "DELETE", path = "file/upload", hasBody = true)
    suspend fun deleteUploadSession(@Body body: DeleteUploadSessionRequest): ApiResponse<JsonElement>
}
