package com.valrolin.cloudreve.core.network

import com.valrolin.cloudreve.core.network.dto.*
import com.valrolin.cloudreve.core.security.*
import java.io.*
import kotlinx.serialization.json.*
import okhttp3.*
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

internal class SessionInterceptor(private val store: SessionStore) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val session = store.session.value
        if (session == null || !request.url.toString().startsWith(session.serverUrl)) return chain.proceed(request)
        val response = chain.proceed(request.withToken(session.accessToken))
        if (request.url.encodedPath.endsWith("/session/token/refresh") || !response.isUnauthorizedEnvelope()) {
            return response
        }
        val token = refresh(chain, session) ?: return response
        response.close()
        return chain.proceed(request.withToken(token))
    }

    private fun Request.withToken(token: String) = newBuilder().header("Authorization", "Bearer $token").build()

    private fun Response.isUnauthorizedEnvelope(): Boolean =
        body?.contentType()?.subtype == "json" && runCatching {
            cloudreveJson.parseToJsonElement(peekBody(MAX_ENVELOPE).string()).jsonObject["code"]?.jsonPrimitive?.intOrNull == 401
        }.getOrDefault(false)

    /** The access token to retry with, or null. */
    @Synchronized
    private fun refresh(chain: Interceptor.Chain, used: StoredSession): String? {
        val current = store.session.value ?: return null
        if (current.accessToken != used.accessToken) return current.accessToken
        val body = cloudreveJson.encodeToString(RefreshTokenRequest.serializer(), RefreshTokenRequest(current.refreshToken))
            .toRequestBody("application/json".toMediaType())
        val request = Request.Builder().url("${current.serverUrl}/api/v4/session/token/refresh").post(body).build()
        val text = try {
            chain.proceed(request).use { it.body?.string().orEmpty() }
        } catch (e: IOException) {
            return null
        }
        val token = runCatching { cloudreveJson.decodeFromString(ApiResponse.serializer(TokenDto.serializer()), text) }
            .getOrNull()?.takeIf { it.code == 0 }?.data
        if (token == null) {
            store.clear()
            return null
        }
        store.updateTokens(token.accessToken, token.refreshToken)
        return token.accessToken
    }

    private companion object {
        const val MAX_ENVELOPE = 64L * 1024
    }
}
