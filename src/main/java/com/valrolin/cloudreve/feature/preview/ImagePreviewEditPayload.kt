/*
 * Holds a local file path, name and optional MIME type.
 */
package com.valrolin.cloudreve.feature.preview

data class ImagePreviewEditPayload(
    val filePath: String,
    val name: String,
    val mimeType: String?,
)
