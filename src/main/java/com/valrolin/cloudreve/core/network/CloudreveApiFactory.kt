package com.valrolin.cloudreve.core.network

import java.util.concurrent.*
import kotlinx.serialization.json.*
import okhttp3.*
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.*
import retrofit2.converter.kotlinx.serialization.*

val cloudreveJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    coerceInputValues = true
    encodeDefaults = true
}

class CloudreveApiFactory(private val okHttpClient: OkHttpClient) {
    private val retrofits = ConcurrentHashMap<String, Retrofit>()

    fun fileApi(baseUrl: String): FileApi = create(baseUrl)
    fun shareApi(baseUrl: String): ShareApi = create(baseUrl)
    fun authApi(baseUrl: String): AuthApi = create(baseUrl)
    fun uploadApi(baseUrl: String): UploadApi = create(baseUrl)

    private inline fun <reified T> create(baseUrl: String): T = retrofits.getOrPut(baseUrl) {
        Retrofit.Builder().baseUrl("$baseUrl/api/v4/").client(okHttpClient)
            .addConverterFactory(cloudreveJson.asConverterFactory("application/json".toMediaType())).build()
    }.create(T::class.java)
}
