/*
 * Serializable request body holding a uri, a type and an err_on_conflict flag that defaults to
 * true.
 */
package com.valrolin.cloudreve.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateFileRequest(
    val uri: String,
    val type: String,
    @SerialName("err_on_conflict")
    val errOnConflict: Boolean = true
)
