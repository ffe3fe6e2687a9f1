/*
 * Models a decoded download-link reply: URL entries plus an optional expiry.
 */
package com.valrolin.cloudreve.core.network.dto

import kotlinx.serialization.Serializable

/**
 * Missing fields decode to an empty list or null.
 */
@Serializable
data class DownloadUrlResponse(
    val urls: List<DownloadUrlDto> = emptyList(),
    val expires: String? = null
)
