/*
 * Immutable value holder grouping a file's URI, name, size, MIME type, update time, favourite flag
 * and optional thumbnail URL.
 */
package com.valrolin.cloudreve.feature.preview

import com.valrolin.cloudreve.core.domain.model.CloudreveUri

data class ImagePreviewArgs(
    val uri: CloudreveUri,
    val name: String,
    val size: Long,
    val mimeType: String?,
    val updatedAtEpochMillis: Long,
    val isFavorite: Boolean,
    val thumbnailUrl: String? = null,
)
