/*
 * Holds preview state for a single image and also provides two geometry helpers. On creation, two
 * independent coroutines load the download URL and the file details into the state flow. A URL
 * failure sets loadFailed, and a details failure is ignored. Share and edit each fetch a fresh
 * URL, download the file into the app cache and return the local path in a payload.
 * boundToViewport clamps a pan offset to a zoomed view, and tiandituTiles picks the 3x3 map tiles
 * around a coordinate.
 */
package com.valrolin.cloudreve.feature.preview

import android.content.*
import androidx.compose.ui.geometry.*
import androidx.compose.ui.unit.*
import androidx.lifecycle.*
import com.valrolin.cloudreve.core.common.*
import com.valrolin.cloudreve.core.domain.model.*
import com.valrolin.cloudreve.core.domain.repository.*
import java.io.*
import java.net.*
import kotlin.math.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*

data class ImagePreviewUiState(val imageUrl: String? = null, val loadFailed: Boolean = false, val details: FileDetails? = null)

class ImagePreviewViewModel(
    private val repository: CloudreveRepository,
    private val context: Context,
    private val dispatchers: DispatchersProvider,
    val args: ImagePreviewArgs,
) : ViewModel() {
    private val _state = MutableStateFlow(ImagePreviewUiState())
    val state = _state.asStateFlow()

    init {
        viewModelScope.launch {
            runCatching { repository.getDownloadUrl(args.uri) }
                .onSuccess { url -> _state.update { it.copy(imageUrl = url) } }
                .onFailure { onImageFailed() }
        }
        viewModelScope.launch {
            runCatching { repository.fileDetails(args.uri) }.onSuccess { details -> _state.update { it.copy(details = details) } }
        }
    }

    fun onImageFailed() = _state.update { it.copy(loadFailed = true) }

    suspend fun prepareShare() = ImagePreviewSharePayload(download(), args.name, args.mimeType)

    suspend fun prepareEdit() = ImagePreviewEditPayload(download(), args.name, args.mimeType)

    private suspend fun download(): String {
        val url = repository.getDownloadUrl(args.uri)
        return withContext(dispatchers.io) {
            // The path comes straight from args.name under cache/shared, so a later download with
            // the same name truncates and replaces the earlier file.
            val file = File(context.cacheDir, "shared/${args.name}").apply { parentFile?.mkdirs() }
            URL(url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
            file.path
        }
    }
}

internal fun Offset.boundToViewport(viewportSize: IntSize, scale: Float): Offset {
    // The allowed pan on each axis is half the extra size gained by zooming. At scale 2 on a 1000
    // px wide viewport, x is held within ±500. At any scale up to 1, both limits are 0 and the
    // offset collapses to zero.
    val maxX = (scale - 1f).coerceAtLeast(0f) * viewportSize.width / 2f
    val maxY = (scale - 1f).coerceAtLeast(0f) * viewportSize.height / 2f
    return Offset(x.coerceIn(-maxX, maxX), y.coerceIn(-maxY, maxY))
}

internal fun tiandituTiles(latitude: Double, longitude: Double, zoom: Int = 14): List<TiandituTile> {
    // Tiles per axis at this zoom: 14 gives 16384.
    val count = 1 shl zoom
    // Latitude is clamped to the Web Mercator limit so that tan and cos stay finite near the
    // poles.
    val latitudeRad = Math.toRadians(latitude.coerceIn(-85.0511, 85.0511))
    // World pixel coordinates with 256 px tiles. Longitude 0 lands at count * 128, the horizontal
    // middle.
    val pixelX = (longitude + 180) / 360 * count * 256
    val pixelY = (1 - ln(tan(latitudeRad) + 1 / cos(latitudeRad)) / PI) / 2 * count * 256
    // Builds the centre tile and its eight neighbours, row by row from dy = -1.
    val cells = (-1..1).flatMap { dy -> (-1..1).map { dx -> Pair(floor(pixelX / 256).toInt() + dx, floor(pixelY / 256).toInt() + dy) } }
    // Rows above or below the map are dropped. Columns wrap through floorMod across the
    // antimeridian. The offsets use the unwrapped x, so wrapped tiles still sit next to the
    // centre. A point 100 px into its tile gives that tile an x offset of -100.
    return cells.filter { (_, y) -> y in 0 until count }.map { (x, y) ->
        TiandituTile(Math.floorMod(x, count), y, zoom, (x * 256 - pixelX).toFloat(), (y * 256 - pixelY).toFloat())
    }
}
