/*
 * Value holder of path, name and nullable MIME type, compared by all three.
 */
package com.valrolin.cloudreve.feature.preview

data class ImagePreviewSharePayload(
    val filePath: String,
    val name: String,
    val mimeType: String?,
)
