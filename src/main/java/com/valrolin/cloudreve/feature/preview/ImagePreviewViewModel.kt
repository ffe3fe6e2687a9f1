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

/** imageUrl: the full image once its download URL is known; details: null until loaded. */
data class ImagePreviewUiState(
    val imageUrl: String? = null,
    val loadFailed: Boolean = false,
    val details: FileDetails? = null,
)

class ImagePreviewViewModel(
    private val repository: CloudreveRepository,
    private val context: Context,
    private val dispatchers: DispatchersProvider,
    val args: ImagePreviewArgs,
) : ViewModel() {
    private val _state = MutableStateFlow(ImagePreviewUiState())
    val state: StateFlow<ImagePreviewUiState> = _state.asStateFlow()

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

    suspend fun prepareShare(): ImagePreviewSharePayload =
        ImagePreviewSharePayload(download().path, args.name, args.mimeType)

    suspend fun prepareEdit(): ImagePreviewEditPayload =
        ImagePreviewEditPayload(download().path, args.name, args.mimeType)

    /** Fetches the original into cacheDir/shared/<name>, the folder the FileProvider serves. */
    private suspend fun download(): File {
        val url = repository.getDownloadUrl(args.uri)
        return withContext(dispatchers.io) {
            val file = File(context.cacheDir, "shared/${args.name}").apply { parentFile?.mkdirs() }
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                if (connection.responseCode != HttpURLConnection.HTTP_OK ||
                    connection.contentType?.startsWith("application/json") == true
                ) throw CloudreveException.Network("Download of ${args.name} failed (HTTP ${connection.responseCode})")
                connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
            } finally {
                connection.disconnect()
            }
            file
        }
    }
}

/** Clamps a pan so the image scaled about the viewport centre still covers the viewport. */
internal fun Offset.boundToViewport(viewportSize: IntSize, scale: Float): Offset {
    val maxX = (scale - 1f).coerceAtLeast(0f) * viewportSize.width / 2f
    val maxY = (scale - 1f).coerceAtLeast(0f) * viewportSize.height / 2f
    return Offset(x.coerceIn(-maxX, maxX), y.coerceIn(-maxY, maxY))
}

internal const val TIANDITU_TILE_SIZE = 256

internal fun tiandituTiles(latitude: Double, longitude: Double, zoom: Int = 14): List<TiandituTile> {
    val count = 1 shl zoom
    val latitudeRad = Math.toRadians(latitude.coerceIn(-85.0511, 85.0511))
    val pixelX = (longitude + 180.0) / 360.0 * count * TIANDITU_TILE_SIZE
    val pixelY = (1.0 - ln(tan(latitudeRad) + 1.0 / cos(latitudeRad)) / PI) / 2.0 * count * TIANDITU_TILE_SIZE
    val centerX = floor(pixelX / TIANDITU_TILE_SIZE).toInt()
    val centerY = floor(pixelY / TIANDITU_TILE_SIZE).toInt()
    return (-1..1).flatMap { dy ->
        (-1..1).mapNotNull { dx ->
            val x = centerX + dx
            val y = centerY + dy
            if (y !in 0 until count) return@mapNotNull null
            TiandituTile(
                x = Math.floorMod(x, count),
                y = y,
                zoom = zoom,
                offsetX = (x * TIANDITU_TILE_SIZE - pixelX).toFloat(),
                offsetY = (y * TIANDITU_TILE_SIZE - pixelY).toFloat(),
            )
        }
    }
}
