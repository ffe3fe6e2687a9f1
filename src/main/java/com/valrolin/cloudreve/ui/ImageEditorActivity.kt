package com.valrolin.cloudreve.ui

import android.content.*
import android.graphics.*
import android.net.*
import android.os.*
import androidx.activity.*
import androidx.activity.compose.*
import androidx.compose.foundation.layout.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.res.*
import androidx.compose.ui.viewinterop.*
import androidx.lifecycle.*
import com.valrolin.cloudreve.R
import com.valrolin.cloudreve.core.common.locale.*
import com.valrolin.cloudreve.core.domain.model.*
import com.valrolin.cloudreve.core.transfer.*
import com.valrolin.cloudreve.core.ui.*
import com.valrolin.cloudreve.feature.preview.*
import ja.burhanrashid52.photoeditor.*
import java.io.*
import kotlinx.coroutines.*
import org.koin.android.ext.android.*
import top.yukonga.miuix.kmp.basic.*
import top.yukonga.miuix.kmp.icon.*
import top.yukonga.miuix.kmp.icon.extended.*
import top.yukonga.miuix.kmp.theme.*

/** Draws on an image with PhotoEditor; save uploads the result as a PNG into the image's folder. */
class ImageEditorActivity : ComponentActivity() {
    private val transferScheduler: TransferScheduler by inject()
    private var photoEditor: PhotoEditor? = null

    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(newBase.withSavedLanguage())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableCloudreveImmersiveSystemBars()
        val path = intent.getStringExtra(EXTRA_PATH).orEmpty()
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeFile(path, it) }
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 2048) sample *= 2
        val source = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
        if (source == null) {
            mediaToast(R.string.image_preview_load_failed)
            return finish()
        }
        setContent {
            MiuixCloudreveTheme {
                var drawing by remember { mutableStateOf(true) }
                val colors = MiuixTheme.colorScheme
                Scaffold(
                    topBar = {
                        TopAppBar(
                            title = stringResource(R.string.image_editor_title),
                            navigationIcon = { IconButton(::finish) { Icon(MiuixIcons.Regular.Back, stringResource(R.string.image_preview_back)) } },
                            actions = {
                                IconButton({ drawing = !drawing; photoEditor?.setBrushDrawingMode(drawing) }) {
                                    Icon(
                                        MiuixIcons.Regular.Edit, stringResource(R.string.image_editor_draw),
                                        tint = if (drawing) colors.primary else colors.onSurfaceVariantSummary,
                                    )
                                }
                                IconButton({ photoEditor?.undo() }) { Icon(MiuixIcons.Regular.Undo, stringResource(R.string.image_editor_undo)) }
                                IconButton({ photoEditor?.redo() }) { Icon(MiuixIcons.Regular.Redo, stringResource(R.string.image_editor_redo)) }
                                IconButton(::save) { Icon(MiuixIcons.Regular.Check, stringResource(R.string.image_editor_save)) }
                            },
                        )
                    },
                ) { padding ->
                    AndroidView(
                        factory = { context ->
                            PhotoEditorView(context).also { view ->
                                view.source.setImageBitmap(source)
                                photoEditor = PhotoEditor.Builder(context, view).build().apply { setBrushDrawingMode(true) }
                            }
                        },
                        modifier = Modifier.fillMaxSize().padding(padding),
                    )
                }
            }
        }
    }

    private fun save() {
        val editor = photoEditor ?: return
        val name = intent.getStringExtra(EXTRA_NAME).orEmpty().substringBeforeLast('.').ifEmpty { "image" }
        val file = File(cacheDir, "edited/${name}_edited_${System.currentTimeMillis() / 1000}.png")
        file.parentFile?.mkdirs()
        val parent = CloudreveUri(intent.getStringExtra(EXTRA_PARENT) ?: CloudreveUri.root)
        lifecycleScope.launch {
            val settings = SaveSettings.Builder().setClearViewsEnabled(false).build()
            if (runCatching { editor.saveAsFile(file.path, settings) }.getOrNull() is SaveFileResult.Success) {
                transferScheduler.enqueueUploads(parent, listOf(Uri.fromFile(file).toString()))
                mediaToast(R.string.image_editor_saved)
            } else {
                mediaToast(R.string.image_editor_save_failed)
            }
        }
    }

    companion object {
        private const val EXTRA_PATH = "path"
        private const val EXTRA_NAME = "name"
        private const val EXTRA_PARENT = "parent"

        /** parent: the cloudreve:// folder the edited image is uploaded into. */
        fun createIntent(context: Context, payload: ImagePreviewEditPayload, parent: CloudreveUri): Intent =
            Intent(context, ImageEditorActivity::class.java)
                .putExtra(EXTRA_PATH, payload.filePath).putExtra(EXTRA_NAME, payload.name).putExtra(EXTRA_PARENT, parent.value)
    }
}
