/*
 * Serializable request body pairing an upload session id with a uri.
 */
package com.valrolin.cloudreve.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class DeleteUploadSessionRequest(
    val id: String,
    val uri: String
)
