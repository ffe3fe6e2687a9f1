/*
 * Shows one cloud image full screen, with a thumbnail drawn first, pinch zoom and pan, a details
 * dialog, and share and edit actions. The activity rebuilds the file's fields from intent extras
 * and hands them to an ImagePreviewViewModel, whose state drives the screen. Share and edit both
 * go through launchPrepared: a suspend step in the view model produces a payload, which is then
 * used to start a chooser or the image editor. The zoom state (scale, offset, viewport size) is
 * held in the composable, changed by the pointer handler and read by the graphics layer.
 */
package com.valrolin.cloudreve.ui

import android.content.*
import android.os.*
import android.text.format.Formatter
import android.widget.*
import androidx.activity.compose.*
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.draw.*
import androidx.compose.ui.geometry.*
import androidx.compose.ui.graphics.*
import androidx.compose.ui.input.pointer.*
import androidx.compose.ui.layout.*
import androidx.compose.ui.platform.*
import androidx.compose.ui.res.*
import androidx.compose.ui.unit.*
import androidx.compose.ui.window.*
import androidx.core.content.*
import androidx.lifecycle.*
import androidx.lifecycle.compose.*
import coil3.compose.*
import com.valrolin.cloudreve.R
import com.valrolin.cloudreve.core.domain.model.*
import com.valrolin.cloudreve.core.ui.*
import com.valrolin.cloudreve.feature.preview.*
import java.io.*
import java.text.DateFormat
import kotlin.math.*
import kotlinx.coroutines.*
import org.koin.androidx.viewmodel.ext.android.*
import org.koin.core.parameter.*
import top.yukonga.miuix.kmp.basic.*
import top.yukonga.miuix.kmp.icon.*
import top.yukonga.miuix.kmp.icon.extended.*
import top.yukonga.miuix.kmp.theme.*

class ImagePreviewActivity : CloudreveActivity() {
    // Koin builds the view model on first access, and onCreate makes that first access. The extra
    // keys must match those written by startImagePreviewActivity. A missing string becomes empty,
    // a missing size or update time becomes 0, favorite becomes false, and mime type and thumbnail
    // stay null.
    private val viewModel: ImagePreviewViewModel by viewModel {
        val args = with(intent) {
            ImagePreviewArgs(
                CloudreveUri(getStringExtra("uri").orEmpty()), getStringExtra("name").orEmpty(), getLongExtra("size", 0),
                getStringExtra("mime"), getLongExtra("updated", 0), getBooleanExtra("favorite", false), getStringExtra("thumbnail"),
            )
        }
        parametersOf(args)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen gets finish, share and edit as plain callbacks, so the composable never
        // touches the activity.
        setContent { MiuixCloudreveTheme { ImagePreviewScreen(viewModel, ::finish, ::share, ::edit) } }
    }

    // prepareShare has to yield a local file path, because FileProvider can only build a content
    // URI for a file on disk.
    private fun share() = launchPrepared(viewModel::prepareShare) { payload ->
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", File(payload.filePath))
        // When the payload has no MIME type the share is typed as any image. The read-grant flag
        // lets the receiving app open the content URI.
        val send = Intent(Intent.ACTION_SEND).setType(payload.mimeType ?: "image/*")
            .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // A null title uses the system chooser's default heading.
        startActivity(Intent.createChooser(send, null))
    }

    // The editor gets the prepared payload plus the folder to save into: the previewed file's
    // parent, or Root when the URI has no parent.
    private fun edit() = launchPrepared(viewModel::prepareEdit) { payload ->
        startActivity(ImageEditorActivity.createIntent(this, payload, viewModel.args.uri.parent ?: CloudreveUri.Root))
    }

    // Runs in lifecycleScope, so the work is cancelled when the activity is destroyed. Any
    // exception from prepare or from use ends in the same load-failed toast, and use runs only
    // after prepare has returned.
    private fun <T> launchPrepared(prepare: suspend () -> T, use: (T) -> Unit) {
        lifecycleScope.launch {
            runCatching { use(prepare()) }.onFailure { mediaToast(R.string.image_preview_load_failed) }
        }
    }
}

internal fun Context.mediaToast(text: Int) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

fun Context.startImagePreviewActivity(file: FileNode) {
    val intent = Intent(this, ImagePreviewActivity::class.java)
        .putExtra("uri", file.uri.value).putExtra("name", file.name).putExtra("size", file.size)
        .putExtra("mime", file.mimeType).putExtra("updated", file.updatedAtEpochMillis)
        .putExtra("favorite", file.isFavorite).putExtra("thumbnail", file.thumbnailUrl)
    startActivityFromAnyContext(intent)
}

/**
 * The JVM name keeps this overload apart from the Context extension above, which takes a FileNode.
 * The AlbumMediaItem is passed straight to that extension.
 */
@JvmName("startAlbumImagePreviewActivity")
fun startImagePreviewActivity(context: Context, media: AlbumMediaItem) = context.startImagePreviewActivity(media)

@Composable
private fun ImagePreviewScreen(viewModel: ImagePreviewViewModel, onBack: () -> Unit, onShare: () -> Unit, onEdit: () -> Unit) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val args = viewModel.args
    var showDetails by remember { mutableStateOf(false) }
    // scale, offset and viewport are shared by reference with ImagePreviewTransformHandler. The
    // handler writes them and graphicsLayer reads them, so a gesture changes only the layer and
    // does not recompose the screen.
    val scale = remember { mutableFloatStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    val viewport = remember { mutableStateOf(IntSize.Zero) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = args.name,
                navigationIcon = { MediaAction(MiuixIcons.Regular.Back, R.string.common_back, onBack) },
                actions = {
                    if (args.isFavorite) Text(stringResource(R.string.image_preview_favorite), color = MiuixTheme.colorScheme.primary)
                    MediaAction(MiuixIcons.Regular.Info, R.string.image_preview_details) { showDetails = true }
                    MediaAction(MiuixIcons.Regular.Share, R.string.file_detail_share, onShare)
                    MediaAction(MiuixIcons.Regular.Edit, R.string.image_preview_edit, onEdit)
                },
            )
        },
    ) { padding ->
        val zoomed = Modifier.padding(padding).fillMaxSize().clipToBounds().onSizeChanged { viewport.value = it }
            .pointerInput(Unit, remember { ImagePreviewTransformHandler(scale, viewport, offset) }).graphicsLayer {
                scaleX = scale.floatValue
                scaleY = scale.floatValue
                translationX = offset.value.x
                translationY = offset.value.y
            }
        // Everything in this Box, including the error text, is scaled and moved together with the
        // image.
        Box(zoomed, Alignment.Center) {
            // The thumbnail is always drawn first. The full image, once state.imageUrl arrives, is
            // drawn over it in the same bounds, so the thumbnail shows until then.
            AsyncImage(args.thumbnailUrl, null, Modifier.fillMaxSize())
            // A failed load of the full image is reported to the view model, which is expected to
            // set loadFailed and so show the error text below.
            state.imageUrl?.let { AsyncImage(it, args.name, Modifier.fillMaxSize(), onError = { viewModel.onImageFailed() }) }
            if (state.loadFailed) Text(stringResource(R.string.image_preview_load_failed), color = MiuixTheme.colorScheme.error)
        }
    }
    val details = state.details
    // showDetails stays true even while details is still null. The dialog therefore appears by
    // itself as soon as details arrive, and dismissing it resets the flag.
    if (showDetails && details != null) Dialog({ showDetails = false }) { Card { ImageDetails(details) } }
}

@Composable
private fun ImageDetails(details: FileDetails) = Column(Modifier.verticalScroll(rememberScrollState())) {
    // Uses the default locale and time zone for the created and updated times.
    val dates = DateFormat.getDateTimeInstance()
    listOf(
        R.string.files_name_label to details.name,
        R.string.file_detail_size to Formatter.formatFileSize(LocalContext.current, details.size),
        R.string.file_detail_type to (details.mimeType ?: details.type.name),
        R.string.file_detail_created to dates.format(details.createdAtEpochMillis),
        R.string.file_detail_updated to dates.format(details.updatedAtEpochMillis),
        R.string.file_detail_uri to details.uri.value,
    ).forEach { (title, value) -> BasicComponent(stringResource(title), value) }
    val latitude = details.latitude
    val longitude = details.longitude
    // 256 pixels converted to dp, so requiredSize draws each tile at exactly 256 device pixels,
    // one map tile per pixel.
    val tileSize = with(LocalDensity.current) { 256.toDp() }
    if (latitude != null && longitude != null) Box(Modifier.fillMaxWidth().height(200.dp).clipToBounds(), Alignment.Center) {
        // Each layer draws the full set of tiles, and later TiandituLayer entries are stacked over
        // earlier ones.
        for (layer in TiandituLayer.entries) for (tile in tiandituTiles(latitude, longitude)) {
            // The Box centres each 256-pixel tile, which puts its top-left at the centre minus
            // 128. Adding 128 back means the tile's top-left sits at offsetX and offsetY from the
            // centre, where the photo's location is. For example, an offset of (-100, -40) places
            // the point 100 px right and 40 px down inside that tile.
            val corner = IntOffset((tile.offsetX + 128).roundToInt(), (tile.offsetY + 128).roundToInt())
            AsyncImage(tile.url(layer), null, Modifier.offset { corner }.requiredSize(tileSize))
        }
    }
}
