/*
 * Turns the server's code, data and msg envelope into a value or a CloudreveException: code 0
 * yields data, 401 and 40020 throw Unauthorized, and any other code throws Api.
 */
package com.valrolin.cloudreve.core.network.dto

import com.valrolin.cloudreve.core.common.*
import kotlinx.serialization.*

@Serializable
data class ApiResponse<T>(val code: Int = 0, val data: T? = null, val msg: String = "")

fun <T> ApiResponse<T>.unwrapNullable(): T? = when (code) {
    0 -> data
    401, 40020 -> throw CloudreveException.Unauthorized()
    else -> throw CloudreveException.Api(code, msg)
}

/**
 * A success code with null data still throws here, so calls without a body should use
 * unwrapNullable or unwrapUnit.
 */
fun <T> ApiResponse<T>.unwrap(): T = unwrapNullable() ?: throw CloudreveException.Api(code, "Cloudreve response has no data")

fun ApiResponse<*>.unwrapUnit() {
    unwrapNullable()
}
