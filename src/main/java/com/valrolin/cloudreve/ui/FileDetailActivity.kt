/*
 * Shows details and actions for a single file. The activity rebuilds a minimal FileNode from the
 * extras written by startFileDetailActivity. The screen loads FileDetails once and lists size,
 * type, dates, uri and storage. Buttons build action objects from the screen scope, current file,
 * context and shared error state. The top-level action values come from fileAction, which clears
 * the error, launches the work and turns any failure into a localized message shown in the list.
 */
package com.valrolin.cloudreve.ui

import android.content.*
import android.net.*
import android.os.*
import android.text.format.Formatter
import androidx.activity.compose.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.platform.*
import androidx.compose.ui.res.*
import androidx.compose.ui.unit.*
import com.valrolin.cloudreve.R
import com.valrolin.cloudreve.core.domain.model.*
import com.valrolin.cloudreve.core.domain.repository.*
import com.valrolin.cloudreve.core.transfer.*
import com.valrolin.cloudreve.core.ui.*
import java.text.DateFormat
import kotlinx.coroutines.*
import org.koin.compose.*
import top.yukonga.miuix.kmp.basic.*
import top.yukonga.miuix.kmp.theme.*

class FileDetailActivity : CloudreveActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The uri and name extras must be present, because !! throws otherwise. Size defaults to
        // 0, mime may be null, and the type is always Other.
        val file = FileNode(
            CloudreveUri(intent.getStringExtra("uri")!!), intent.getStringExtra("name")!!,
            FileType.Other, intent.getLongExtra("size", 0), intent.getStringExtra("mime"), 0,
        )
        setContent { MiuixCloudreveTheme { FileDetailScreen(file, onBack = ::finish) } }
    }
}

/**
 * The extra keys here must match the ones read in onCreate.
 */
fun Context.startFileDetailActivity(file: FileNode) = startActivityFromAnyContext(
    Intent(this, FileDetailActivity::class.java).putExtra("uri", file.uri.value).putExtra("name", file.name)
        .putExtra("size", file.size).putExtra("mime", file.mimeType),
)

@Composable
private fun FileDetailScreen(file: FileNode, onBack: () -> Unit) {
    val repository: CloudreveRepository = koinInject()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Held in state so each action reads the file when it runs, not when it was built.
    val currentFile = remember { mutableStateOf<FileNode?>(file) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Runs once when the screen enters composition. null means loading, followed by Success or
    // Failure.
    val details = produceState<Result<FileDetails>?>(null) { value = runCatching { repository.fileDetails(file.uri) } }.value
    // An action error takes precedence. Otherwise a failed load shows the generic load message,
    // and a success shows none.
    val error = errorMessage.value ?: details?.exceptionOrNull()?.let { stringResource(R.string.file_detail_load_failed) }
    Scaffold(topBar = {
        TopAppBar(file.name, navigationIcon = { IconButton(onBack, content = ComposableSingletonsFileDetailActivity.back_icon) }) {
            IconButton(OpenWithAction(scope, repository, currentFile, context, errorMessage), content = ComposableSingletonsFileDetailActivity.more_icon)
        }
    }) { padding ->
        LazyColumn(Modifier.padding(padding)) {
            // The progress row shows only while details is still null.
            if (details == null) item(content = ComposableSingletonsFileDetailActivity.progress_item)
            details?.getOrNull()?.let { d ->
                val dates = DateFormat.getDateTimeInstance()
                // Sizes are formatted with Android's locale-aware file size units.
                val size = { bytes: Long -> Formatter.formatFileSize(context, bytes) }
                val rows = listOf(
                    R.string.file_detail_size to size(d.size),
                    R.string.file_detail_type to (d.mimeType ?: d.type.name),
                    R.string.file_detail_created to dates.format(d.createdAtEpochMillis),
                    R.string.file_detail_updated to dates.format(d.updatedAtEpochMillis),
                    R.string.file_detail_uri to d.uri.value,
                    R.string.settings_storage_title to listOfNotNull(d.storagePolicy, d.storageUsed?.let(size)).joinToString(" · "),
                )
                items(rows) { (label, value) -> BasicComponent(stringResource(label), value) }
            }
            if (error != null) item { Text(error, Modifier.padding(16.dp), color = MiuixTheme.colorScheme.error) }
            item {
                Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        EnqueueDownloadAction(scope, koinInject(), currentFile, context, errorMessage),
                        Modifier.weight(1f),
                        content = ComposableSingletonsFileDetailActivity.download_button_text,
                    )
                    Button(ShareFileAction(scope, repository, currentFile, context, errorMessage), Modifier.weight(1f)) {
                        Text(stringResource(R.string.file_detail_share))
                    }
                    Button(CopyToCurrentDirectoryAction(scope, repository, currentFile, context, errorMessage), Modifier.weight(1f)) {
                        Text(stringResource(R.string.file_detail_copy))
                    }
                }
            }
        }
    }
}

/**
 * Returns a lambda that takes the scope, a dependency of type T, the file state, a context and the
 * error state. T is the scheduler or repository that the action body uses.
 */
private fun <T> fileAction(errorRes: Int, action: suspend Context.(T, FileNode) -> Unit) =
    { scope: CoroutineScope, source: T, currentFile: MutableState<FileNode?>, context: Context, errorMessage: MutableState<String?> ->
        errorMessage.value = null
        scope.launch {
            // A null current file throws inside runCatching. It ends in the same error message as
            // any other failure, and the exception itself is not kept.
            runCatching { context.action(source, currentFile.value!!) }.onFailure { errorMessage.value = context.getString(errorRes) }
        }
    }

internal val enqueueDownload = fileAction<TransferScheduler>(R.string.files_error_download_failed) { scheduler, file ->
    scheduler.enqueueDownload(file)
}

internal val openWith = fileAction<CloudreveRepository>(R.string.files_error_open_with_failed) { repository, file ->
    val url = Uri.parse(repository.getDownloadUrl(file.uri))
    startActivity(Intent.createChooser(Intent(Intent.ACTION_VIEW).setDataAndType(url, file.mimeType ?: "*/*"), null))
}

internal val shareFile = fileAction<CloudreveRepository>(R.string.files_error_share_failed) { repository, file ->
    val url = repository.shareFiles(listOf(file.uri)).url
    startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url), null))
}

internal val copyToCurrentDirectory =
    fileAction<CloudreveRepository>(R.string.files_error_copy_failed) { repository, file ->
        repository.copyFilesTo(listOf(file.uri), file.uri.parent!!)
    }
