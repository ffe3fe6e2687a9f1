package com.valrolin.cloudreve.ui

import android.content.*
import android.os.*
import android.text.format.Formatter
import android.widget.*
import androidx.activity.*
import androidx.activity.compose.*
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.*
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
import com.valrolin.cloudreve.core.common.locale.*
import com.valrolin.cloudreve.core.domain.model.*
import com.valrolin.cloudreve.core.ui.*
import com.valrolin.cloudreve.feature.preview.*
import java.io.*
import java.text.DateFormat
import java.util.*
import kotlin.math.*
import kotlinx.coroutines.*
import org.koin.androidx.viewmodel.ext.android.*
import org.koin.core.parameter.*
import top.yukonga.miuix.kmp.basic.*
import top.yukonga.miuix.kmp.icon.*
import top.yukonga.miuix.kmp.icon.extended.*
import top.yukonga.miuix.kmp.theme.*

class ImagePreviewActivity : ComponentActivity() {
    private val viewModel: ImagePreviewViewModel by viewModel {
        with(intent) {
            parametersOf(
                ImagePreviewArgs(
                    CloudreveUri(getStringExtra("uri").orEmpty()), getStringExtra("name").orEmpty(), getLongExtra("size", 0),
                    getStringExtra("mime_type"), getLongExtra("updated_at", 0), getBooleanExtra("favorite", false),
                    getStringExtra("thumbnail_url"),
                ),
            )
        }
    }

    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(newBase.withSavedLanguage())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableCloudreveImmersiveSystemBars()
        setContent { MiuixCloudreveTheme { ImagePreviewScreen(viewModel, ::finish, ::share, ::edit) } }
    }

    private fun share() = launchPrepared(viewModel::prepareShare) { payload ->
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", File(payload.filePath))
        val send = Intent(Intent.ACTION_SEND).setType(payload.mimeType ?: "image/*")
            .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(send, getString(R.string.image_preview_share)))
    }

    private fun edit() = launchPrepared(viewModel::prepareEdit) { payload ->
        startActivity(ImageEditorActivity.createIntent(this, payload, viewModel.args.uri.parent ?: CloudreveUri.Root))
    }

    /** Downloads the original, then acts on it; image_preview_load_failed when either fails. */
    private fun <T> launchPrepared(prepare: suspend () -> T, use: (T) -> Unit) {
        lifecycleScope.launch {
            runCatching { use(prepare()) }.onFailure { mediaToast(R.string.image_preview_load_failed) }
        }
    }
}

internal fun Context.mediaToast(text: Int) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

/** The extras are read back where ImagePreviewActivity creates its view model. */
private fun Context.startImagePreviewActivity(args: ImagePreviewArgs) = startActivity(
    Intent(this, ImagePreviewActivity::class.java)
        .putExtra("uri", args.uri.value).putExtra("name", args.name).putExtra("size", args.size)
        .putExtra("mime_type", args.mimeType).putExtra("updated_at", args.updatedAtEpochMillis)
        .putExtra("favorite", args.isFavorite).putExtra("thumbnail_url", args.thumbnailUrl),
)

fun Context.startImagePreviewActivity(file: FileNode) = startImagePreviewActivity(
    ImagePreviewArgs(file.uri, file.name, file.size, file.mimeType, file.updatedAtEpochMillis, file.isFavorite, file.thumbnailUrl),
)

fun startImagePreviewActivity(context: Context, media: AlbumMediaItem) = context.startImagePreviewActivity(
    ImagePreviewArgs(media.uri, media.name, media.size, media.mimeType, media.updatedAtEpochMillis, media.isFavorite, media.thumbnailUrl),
)

@JvmName("startAlbumImagePreviewActivity")
fun Context.startImagePreviewActivity(media: AlbumMediaItem) = startImagePreviewActivity(this, media)

@Composable
private fun ImagePreviewScreen(viewModel: ImagePreviewViewModel, onBack: () -> Unit, onShare: () -> Unit, onEdit: () -> Unit) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val args = viewModel.args
    var showDetails by remember { mutableStateOf(false) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = args.name,
                navigationIcon = { IconButton(onBack) { Icon(MiuixIcons.Regular.Back, stringResource(R.string.image_preview_back)) } },
                actions = {
                    if (args.isFavorite) Text(stringResource(R.string.image_preview_favorite), color = MiuixTheme.colorScheme.primary)
                    IconButton({ showDetails = true }) { Icon(MiuixIcons.Regular.Info, stringResource(R.string.image_preview_details)) }
                    IconButton(onShare) { Icon(MiuixIcons.Regular.Share, stringResource(R.string.image_preview_share)) }
                    IconButton(onEdit) { Icon(MiuixIcons.Regular.Edit, stringResource(R.string.image_preview_edit)) }
                },
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
            ZoomableImage(args.thumbnailUrl, state.imageUrl, args.name, viewModel::onImageFailed)
            if (state.loadFailed) Text(stringResource(R.string.image_preview_load_failed), color = MiuixTheme.colorScheme.error)
        }
    }
    if (showDetails) ImageDetailsDialog(args, state.details) { showDetails = false }
}

/** The thumbnail, covered by the full image once it loads; both follow pinch and pan. */
@Composable
private fun ZoomableImage(thumbnailUrl: String?, imageUrl: String?, name: String, onFailed: () -> Unit) {
    val scale = remember { mutableFloatStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    val viewport = remember { mutableStateOf(IntSize.Zero) }
    val handler = remember { ImagePreviewTransformHandler(scale, viewport, offset) }
    Box(Modifier.fillMaxSize().clipToBounds().onSizeChanged { viewport.value = it }.pointerInput(Unit, handler)) {
        val transformed = Modifier.fillMaxSize().graphicsLayer {
            scaleX = scale.floatValue
            scaleY = scale.floatValue
            translationX = offset.value.x
            translationY = offset.value.y
        }
        if (thumbnailUrl != null) AsyncImage(thumbnailUrl, null, transformed)
        if (imageUrl != null) AsyncImage(imageUrl, name, transformed, onError = { onFailed() })
    }
}

@Composable
private fun ImageDetailsDialog(args: ImagePreviewArgs, details: FileDetails?, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val locale = LocalConfiguration.current.locales[0]
    val dates = remember(locale) { DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale) }
    @Composable
    fun row(title: Int, value: String) = BasicComponent(title = stringResource(title), summary = value)
    Dialog(onDismissRequest = onDismiss) {
        Card {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(stringResource(R.string.image_preview_details_title), Modifier.padding(16.dp), style = MiuixTheme.textStyles.title2)
                row(R.string.image_preview_detail_name, details?.name ?: args.name)
                row(R.string.image_preview_detail_size, Formatter.formatFileSize(context, details?.size ?: args.size))
                row(R.string.image_preview_detail_type, details?.mimeType ?: args.mimeType ?: details?.type?.name.orEmpty())
                details?.let { row(R.string.image_preview_detail_created, dates.format(Date(it.createdAtEpochMillis))) }
                row(R.string.image_preview_detail_updated, dates.format(Date(details?.updatedAtEpochMillis ?: args.updatedAtEpochMillis)))
                row(R.string.image_preview_detail_uri, args.uri.value)
                val latitude = details?.latitude
                val longitude = details?.longitude
                if (latitude != null && longitude != null) {
                    row(R.string.image_preview_detail_location, "%.6f, %.6f".format(locale, latitude, longitude))
                    LocationMap(latitude, longitude)
                } else {
                    row(
                        R.string.image_preview_detail_location,
                        stringResource(if (details == null) R.string.image_preview_detail_location_loading else R.string.image_preview_detail_location_empty),
                    )
                }
            }
        }
    }
}

/** Both Tianditu layers of the 3x3 tiles around the point, the point at the centre. */
@Composable
private fun LocationMap(latitude: Double, longitude: Double) {
    val tiles = remember(latitude, longitude) { tiandituTiles(latitude, longitude) }
    val tileSize = with(LocalDensity.current) { TIANDITU_TILE_SIZE.toDp() }
    BoxWithConstraints(Modifier.fillMaxWidth().height(200.dp).padding(16.dp).clipToBounds()) {
        val centerX = constraints.maxWidth / 2f
        val centerY = constraints.maxHeight / 2f
        for (layer in TiandituLayer.entries) for (tile in tiles) {
            AsyncImage(
                tile.url(layer), null,
                Modifier.offset { IntOffset((centerX + tile.offsetX).roundToInt(), (centerY + tile.offsetY).roundToInt()) }.size(tileSize),
            )
        }
        Box(Modifier.align(Alignment.Center).size(10.dp).background(Color.Red, CircleShape))
    }
}
