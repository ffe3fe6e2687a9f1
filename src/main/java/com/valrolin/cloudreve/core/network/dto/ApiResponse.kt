package com.valrolin.cloudreve.core.network.dto

import com.valrolin.cloudreve.core.common.*
import kotlinx.serialization.*

/** The envelope of every API reply: code 0 is success. */
@Serializable
data class ApiResponse<T>(
    val code: Int = 0,
    val data: T? = null,
    val msg: String = "",
)

private fun ApiResponse<*>.ensureSuccess() {
    when (code) {
        0 -> Unit
        401, 40020 -> throw CloudreveException.Unauthorized()
        else -> throw CloudreveException.Api(code, msg)
    }
}

fun <T> ApiResponse<T>.unwrap(): T {
    ensureSuccess()
    return data ?: throw CloudreveException.Api(code, "Cloudreve response has no data")
}

fun ApiResponse<*>.unwrapUnit() = ensureSuccess()

fun <T> ApiResponse<T>.unwrapNullable(): T? {
    ensureSuccess()
    return data
}
