/*
 * Lets the user draw on a downloaded image and uploads the result as a new PNG. onCreate decodes
 * the local file at a reduced sample size into a PhotoEditorView. It builds the PhotoEditor in
 * brush mode and embeds the view in Compose with undo, redo and save actions. save writes the
 * image into the cache and enqueues its upload into the parent folder named by the intent.
 * createIntent carries the path, name and parent uri.
 */
package com.valrolin.cloudreve.ui

import android.content.*
import android.graphics.*
import android.net.*
import android.os.*
import androidx.activity.compose.*
import androidx.compose.foundation.layout.*
import androidx.compose.ui.*
import androidx.compose.ui.res.*
import androidx.compose.ui.viewinterop.*
import androidx.lifecycle.*
import com.valrolin.cloudreve.R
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

class ImageEditorActivity : CloudreveActivity() {
    private val transferScheduler: TransferScheduler by inject()
    // Set in onCreate before setContent, so the toolbar lambdas always find it set.
    private lateinit var photoEditor: PhotoEditor

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val path = intent.getStringExtra("path")
        // A bounds-only decode reads the width and height without allocating pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        // The longest side divided by 2048, plus 1. A 4000 px side gives 2, about 2000 px.
        // Anything under 2048 gives 1, full size. BitmapFactory rounds other values down to a
        // power of two.
        val sampling = BitmapFactory.Options().apply { inSampleSize = maxOf(bounds.outWidth, bounds.outHeight) / 2048 + 1 }
        val view = PhotoEditorView(this).apply { source.setImageBitmap(BitmapFactory.decodeFile(path, sampling)) }
        photoEditor = PhotoEditor.Builder(this, view).build().apply { setBrushDrawingMode(true) }
        setContent {
            MiuixCloudreveTheme {
                Scaffold(
                    topBar = {
                        TopAppBar(
                            title = stringResource(R.string.image_preview_edit),
                            navigationIcon = { MediaAction(MiuixIcons.Regular.Back, R.string.common_back, ::finish) },
                            actions = {
                                MediaAction(MiuixIcons.Regular.Undo, R.string.image_editor_undo) { photoEditor.undo() }
                                MediaAction(MiuixIcons.Regular.Redo, R.string.image_editor_redo) { photoEditor.redo() }
                                MediaAction(MiuixIcons.Regular.Check, R.string.image_editor_save, ::save)
                            },
                        )
                    },
                ) { padding -> AndroidView({ view }, Modifier.fillMaxSize().padding(padding)) }
            }
        }
    }

    private fun save() {
        // The extension is dropped. A missing name gives an empty base.
        val name = intent.getStringExtra("name").orEmpty().substringBeforeLast('.')
        // The timestamp is in seconds, so two saves within the same second write to the same file.
        val file = File(cacheDir, "${name}_edited_${System.currentTimeMillis() / 1000}.png")
        lifecycleScope.launch {
            // Views are not cleared after saving, so the drawing stays on screen and editing can
            // go on.
            if (photoEditor.saveAsFile(file.path, SaveSettings.Builder().setClearViewsEnabled(false).build()) is SaveFileResult.Success) {
                transferScheduler.enqueueUploads(CloudreveUri(intent.getStringExtra("parent")!!), listOf(Uri.fromFile(file).toString()))
                mediaToast(R.string.image_editor_saved)
            } else {
                mediaToast(R.string.image_editor_save_failed)
            }
        }
    }

    companion object {
        /**
         * Every save relies on the parent extra, so callers must build the intent here.
         */
        fun createIntent(context: Context, payload: ImagePreviewEditPayload, parent: CloudreveUri): Intent =
            Intent(context, ImageEditorActivity::class.java)
                .putExtra("path", payload.filePath).putExtra("name", payload.name).putExtra("parent", parent.value)
    }
}
