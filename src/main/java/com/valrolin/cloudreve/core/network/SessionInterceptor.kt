package com.valrolin.cloudreve.core.network

import com.valrolin.cloudreve.core.network.dto.*
import com.valrolin.cloudreve.core.security.*
import java.io.*
import okhttp3.*
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

internal class SessionInterceptor(private val store: SessionStore) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val session = store.session.value
        if (session == null || !request.url.toString().startsWith(session.serverUrl)) return chain.proceed(request)
        val response = chain.proceed(request.withToken(session.accessToken))
        val expired = response.body?.contentType()?.subtype == "json" && "\"code\":401," in response.peekBody(4096).string()
        if (!expired || request.url.encodedPath.endsWith("/refresh")) return response
        val token = refresh(chain, session) ?: return response
        response.close()
        return chain.proceed(request.withToken(token))
    }

    private fun Request.withToken(token: String) = newBuilder().header("Authorization", "Bearer $token").build()

    @Synchronized
    private fun refresh(chain: Interceptor.Chain, used: StoredSession): String? {
        val current = store.session.value ?: return null
        if (current.accessToken != used.accessToken) return current.accessToken
        val body = cloudreveJson.encodeToString(RefreshTokenRequest(current.refreshToken)).toRequestBody("application/json".toMediaType())
        val request = Request.Builder().url("${current.serverUrl}/api/v4/session/token/refresh").post(body).build()
        return runCatching { chain.proceed(request).use { it.body!!.string() } }
            .mapCatching { cloudreveJson.decodeFromString<ApiResponse<TokenDto>>(it).unwrap() }
            .onSuccess { store.updateTokens(it.accessToken, it.refreshToken) }
            .onFailure { if (it !is IOException) store.clear() }
            .getOrNull()?.accessToken
    }
}
