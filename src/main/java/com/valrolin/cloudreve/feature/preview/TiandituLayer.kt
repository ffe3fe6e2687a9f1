/*
 * Tianditu layers, each pairing a URL path endpoint with its WMTS layer name.
 */
package com.valrolin.cloudreve.feature.preview

enum class TiandituLayer(
    val endpoint: String,
    val layer: String
) {
    Vector(endpoint = "vec_w", layer = "vec"),
    VectorAnnotation(endpoint = "cva_w", layer = "cva")
}
