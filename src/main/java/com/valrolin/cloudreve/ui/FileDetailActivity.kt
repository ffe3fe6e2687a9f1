package com.valrolin.cloudreve.ui

import android.app.*
import android.content.*
import android.net.*
import android.os.*
import android.text.format.Formatter
import androidx.activity.*
import androidx.activity.compose.*
import androidx.annotation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.platform.*
import androidx.compose.ui.res.*
import androidx.compose.ui.unit.*
import com.valrolin.cloudreve.R
import com.valrolin.cloudreve.core.common.locale.*
import com.valrolin.cloudreve.core.domain.model.*
import com.valrolin.cloudreve.core.domain.repository.*
import com.valrolin.cloudreve.core.transfer.*
import com.valrolin.cloudreve.core.ui.*
import com.valrolin.cloudreve.feature.files.R as FilesR
import java.text.DateFormat
import java.util.*
import kotlinx.coroutines.*
import org.koin.compose.*
import top.yukonga.miuix.kmp.basic.*
import top.yukonga.miuix.kmp.theme.*

class FileDetailActivity : ComponentActivity() {
    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(newBase.withSavedLanguage())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableCloudreveImmersiveSystemBars()
        val file = FileNode(
            uri = CloudreveUri(intent.getStringExtra("uri").orEmpty()),
            name = intent.getStringExtra("name").orEmpty(),
            type = FileType.entries.find { it.name == intent.getStringExtra("type") } ?: FileType.Other,
            size = intent.getLongExtra("size", 0),
            mimeType = intent.getStringExtra("mime"),
            updatedAtEpochMillis = intent.getLongExtra("updated", 0),
        )
        setContent { MiuixCloudreveTheme { FileDetailScreen(file, onBack = ::finish) } }
    }
}

fun Context.startFileDetailActivity(file: FileNode) {
    startActivity(
        Intent(this, FileDetailActivity::class.java)
            .putExtra("uri", file.uri.value)
            .putExtra("name", file.name)
            .putExtra("type", file.type.name)
            .putExtra("size", file.size)
            .putExtra("mime", file.mimeType)
            .putExtra("updated", file.updatedAtEpochMillis)
            .withTaskFlagFor(this),
    )
}

@Composable
private fun FileDetailScreen(file: FileNode, onBack: () -> Unit) {
    val repository: CloudreveRepository = koinInject()
    val transferScheduler: TransferScheduler = koinInject()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val currentFile = remember { mutableStateOf<FileNode?>(file) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val details by produceState<Result<FileDetails>?>(null, file.uri) {
        value = runCatching { repository.fileDetails(file.uri) }
            .onSuccess {
                currentFile.value = file.copy(name = it.name, size = it.size, mimeType = it.mimeType ?: file.mimeType)
            }
            .onFailure { errorMessage.value = context.getString(R.string.file_detail_load_failed) }
    }
    val error = errorMessage.value
    Scaffold(
        topBar = {
            TopAppBar(
                title = currentFile.value?.name ?: file.name,
                navigationIcon = { IconButton(onClick = onBack, content = ComposableSingletonsFileDetailActivity.back_icon) },
                actions = {
                    IconButton(
                        onClick = OpenWithAction(scope, repository, currentFile, context, errorMessage),
                        content = ComposableSingletonsFileDetailActivity.more_icon,
                    )
                },
            )
        },
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            if (details == null) item(content = ComposableSingletonsFileDetailActivity.progress_item)
            details?.getOrNull()?.let { d ->
                val dates = DateFormat.getDateTimeInstance()
                val rows = listOfNotNull(
                    R.string.file_detail_size to Formatter.formatFileSize(context, d.size),
                    R.string.file_detail_type to listOfNotNull(d.type.name, d.mimeType).joinToString(" · "),
                    R.string.file_detail_created to dates.format(Date(d.createdAtEpochMillis)),
                    R.string.file_detail_updated to dates.format(Date(d.updatedAtEpochMillis)),
                    R.string.file_detail_uri to d.uri.value,
                    d.storagePolicy?.let { R.string.file_detail_storage_policy to it },
                    d.storageUsed?.let { R.string.file_detail_storage_used to Formatter.formatFileSize(context, it) },
                )
                items(rows) { (label, value) -> BasicComponent(title = stringResource(label), summary = value) }
            }
            if (error != null) {
                item { Text(error, Modifier.padding(16.dp), color = MiuixTheme.colorScheme.error) }
            }
            item {
                Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = EnqueueDownloadAction(scope, transferScheduler, currentFile, context, errorMessage),
                        modifier = Modifier.weight(1f),
                        content = ComposableSingletonsFileDetailActivity.download_button_text,
                    )
                    Button(
                        onClick = ShareFileAction(scope, repository, currentFile, context, errorMessage),
                        modifier = Modifier.weight(1f),
                    ) { Text(stringResource(R.string.file_detail_share)) }
                    Button(
                        onClick = CopyToCurrentDirectoryAction(scope, repository, currentFile, context, errorMessage),
                        modifier = Modifier.weight(1f),
                    ) { Text(stringResource(R.string.file_detail_copy)) }
                }
            }
        }
    }
}

internal fun `FileDetailScreen$enqueueDownload`(
    scope: CoroutineScope, transferScheduler: TransferScheduler, currentFile: MutableState<FileNode?>,
    context: Context, errorMessage: MutableState<String?>,
) = launchFileAction(scope, currentFile, context, errorMessage, FilesR.string.files_error_download_failed) {
    transferScheduler.enqueueDownload(it)
}

internal fun `FileDetailScreen$openWith`(
    scope: CoroutineScope, repository: CloudreveRepository, currentFile: MutableState<FileNode?>,
    context: Context, errorMessage: MutableState<String?>,
) = launchFileAction(scope, currentFile, context, errorMessage, FilesR.string.files_error_open_with_failed) {
    val url = repository.getDownloadUrl(it.uri)
    context.startChooser(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), it.mimeType ?: "*/*"))
}

internal fun `FileDetailScreen$shareFile`(
    scope: CoroutineScope, repository: CloudreveRepository, currentFile: MutableState<FileNode?>,
    context: Context, errorMessage: MutableState<String?>,
) = launchFileAction(scope, currentFile, context, errorMessage, FilesR.string.files_error_share_failed) {
    val link = repository.shareFiles(listOf(it.uri))
    val text = link.password?.takeIf { p -> p.isNotBlank() }
        ?.let { p -> link.url + "\n" + context.getString(R.string.share_link_password, p) } ?: link.url
    context.startChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text))
}

internal fun `FileDetailScreen$copyToCurrentDirectory`(
    scope: CoroutineScope, repository: CloudreveRepository, currentFile: MutableState<FileNode?>,
    context: Context, errorMessage: MutableState<String?>,
) = launchFileAction(scope, currentFile, context, errorMessage, FilesR.string.files_error_copy_failed) {
    repository.copyFilesTo(listOf(it.uri), it.uri.parent ?: CloudreveUri.Root)
}

private fun launchFileAction(
    scope: CoroutineScope, currentFile: MutableState<FileNode?>, context: Context, errorMessage: MutableState<String?>,
    @StringRes errorRes: Int, action: suspend (FileNode) -> Unit,
) {
    val file = currentFile.value ?: return
    errorMessage.value = null
    scope.launch {
        runCatching { action(file) }.onFailure { errorMessage.value = context.getString(errorRes) }
    }
}

private fun Context.startChooser(intent: Intent) =
    startActivity(Intent.createChooser(intent, null).withTaskFlagFor(this))

private fun Intent.withTaskFlagFor(context: Context): Intent =
    if (context is Activity) this else addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
