/*
 * Serializable request body listing uris, with an optional password and an optional expires value,
 * both null by default.
 */
package com.valrolin.cloudreve.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateShareRequest(
    val uris: List<String>,
    val password: String? = null,
    val expires: Long? = null
)
