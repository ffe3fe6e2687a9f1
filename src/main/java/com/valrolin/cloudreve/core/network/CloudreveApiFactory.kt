package com.valrolin.cloudreve.core.network

import java.util.concurrent.*
import kotlinx.serialization.json.*
import okhttp3.*
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.*
import retrofit2.converter.kotlinx.serialization.*

/** The JSON setup of every API call; defaults are encoded, nulls are left out. */
val cloudreveJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    coerceInputValues = true
    encodeDefaults = true
}

/** Builds the API services of a server ("<server>/api/v4/"), one Retrofit per server URL. */
class CloudreveApiFactory(private val okHttpClient: OkHttpClient) {
    private val retrofits = ConcurrentHashMap<String, Retrofit>()

    fun fileApi(baseUrl: String): FileApi = create(baseUrl)
    fun shareApi(baseUrl: String): ShareApi = create(baseUrl)
    fun authApi(baseUrl: String): AuthApi = create(baseUrl)
    fun uploadApi(baseUrl: String): UploadApi = create(baseUrl)

    private inline fun <reified T> create(baseUrl: String): T = retrofits.getOrPut(baseUrl.trimEnd('/')) {
        Retrofit.Builder()
            .baseUrl("${baseUrl.trimEnd('/')}/api/v4/")
            .client(okHttpClient)
            .addConverterFactory(cloudreveJson.asConverterFactory("application/json".toMediaType()))
            .build()
    }.create(T::class.java)
}
