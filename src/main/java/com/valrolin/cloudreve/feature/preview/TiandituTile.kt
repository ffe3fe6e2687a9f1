/*
 * Holds one map tile's column, row, zoom and offsets, and builds the WMTS GetTile URL for that
 * tile on a chosen layer.
 */
package com.valrolin.cloudreve.feature.preview

internal data class TiandituTile(
    val x: Int,
    val y: Int,
    val zoom: Int,
    val offsetX: Float,
    val offsetY: Float
) {
    fun url(layer: TiandituLayer): String {
        // Spreads tile requests over the t0..t7 hosts
        val subdomain = Math.floorMod(x + y + zoom, 8)
        val key = "YOUR_TIANDITU_KEY"
        return "https://t$subdomain.tianditu.gov.cn/${layer.endpoint}/wmts?" +
            "SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=${layer.layer}" +
            "&STYLE=default&TILEMATRIXSET=w&TILEMATRIX=$zoom&TILEROW=$y" +
            "&TILECOL=$x&FORMAT=tiles&tk=$key"
    }
}
