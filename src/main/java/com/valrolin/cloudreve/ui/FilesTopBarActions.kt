package com.valrolin.cloudreve.ui

import android.net.*
import androidx.activity.compose.*
import androidx.activity.result.*
import androidx.activity.result.contract.*
import androidx.compose.foundation.layout.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.*
import androidx.compose.ui.*
import androidx.compose.ui.platform.*
import androidx.compose.ui.res.*
import androidx.compose.ui.unit.*
import androidx.compose.ui.window.*
import com.valrolin.cloudreve.R
import java.util.*
import kotlinx.coroutines.*
import top.yukonga.miuix.kmp.basic.*
import top.yukonga.miuix.kmp.theme.*

val TopBarActionIconSize = 24.dp

@Composable
fun FilesTopBarActions(
    onUploadFiles: (List<String>) -> Unit,
    onUploadFolder: (String) -> Unit,
    onCreateFolder: (String) -> Unit,
    onCreateFile: (String) -> Unit,
) {
    val context = LocalContext.current
    val activity = LocalView.current.context
    val scope = rememberCoroutineScope()
    var menuOpen by remember { mutableStateOf(false) }
    var sheet by remember { mutableStateOf<CreateNameSheet?>(null) }
    val pickFiles = rememberRegistryLauncher(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) scope.launch { enqueueFileUploads(uris.map(Uri::toString), uris, context, onUploadFiles) }
    }
    val pickImages = rememberRegistryLauncher(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) scope.launch { enqueueImageUploads(uris.map(Uri::toString), uris, context, onUploadFiles) }
    }
    val pickFolder = rememberRegistryLauncher(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) scope.launch { enqueueDirectoryUpload(uri.toString(), uri, context, onUploadFolder) }
    }
    Box {
        IconButton(onClick = { menuOpen = true }, content = ComposableSingletonsFilesTopBarActions.add_icon)
        if (menuOpen) {
            Popup(Alignment.TopEnd, onDismissRequest = { menuOpen = false }, properties = PopupProperties(focusable = true)) {
                Card(Modifier.width(220.dp)) {
                    listOf(
                        R.string.files_menu_upload_files to { pickFiles(arrayOf("*/*")) },
                        R.string.files_menu_upload_images to { pickImages(arrayOf("image/*")) },
                        R.string.files_menu_upload_folder to { pickFolder(null) },
                        R.string.files_menu_new_folder to { sheet = CreateNameSheet.Folder },
                        R.string.files_menu_new_file to { sheet = CreateNameSheet.File },
                    ).forEach { (title, action) ->
                        BasicComponent(title = stringResource(title), onClick = {
                            menuOpen = false
                            action()
                        })
                    }
                }
            }
        }
    }
    IconButton(
        onClick = { activity.startActivity(UploadProgressActivity.createIntent(activity)) },
        content = ComposableSingletonsFilesTopBarActions.transfers_icon,
    )
    sheet?.let { kind ->
        CreateNameDialog(kind, onDismiss = { sheet = null }) { name ->
            if (kind == CreateNameSheet.Folder) onCreateFolder(name) else onCreateFile(name)
            sheet = null
        }
    }
}

@Composable
private fun CreateNameDialog(kind: CreateNameSheet, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    var name by remember { mutableStateOf("") }
    Dialog(onDismissRequest = onDismiss) {
        Card {
            val title = if (kind == CreateNameSheet.Folder) R.string.files_menu_new_folder else R.string.files_menu_new_file
            Text(stringResource(title), Modifier.padding(16.dp), style = MiuixTheme.textStyles.title2)
            TextField(name, { name = it }, Modifier.fillMaxWidth().padding(horizontal = 16.dp), stringResource(R.string.files_name_label))
            Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.End) {
                TextButton(stringResource(R.string.files_cancel), onDismiss)
                TextButton(stringResource(R.string.files_create), { onConfirm(name.trim()) }, enabled = name.isNotBlank())
            }
        }
    }
}

/** Registers contract with the activity's registry while composed; an early launch waits for it. */
@Composable
private fun <I, O> rememberRegistryLauncher(contract: ActivityResultContract<I, O>, onResult: (O) -> Unit): (I) -> Unit {
    val owner = LocalActivityResultRegistryOwner.current ?: LocalView.current.context as? ActivityResultRegistryOwner
    val key = rememberSaveable { UUID.randomUUID().toString() }
    val launcher = remember { mutableStateOf<ActivityResultLauncher<*>?>(null) }
    val pending = remember { mutableStateOf<PendingActivityLaunch<I>?>(null) }
    val currentOnResult by rememberUpdatedState(onResult)
    DisposableEffect(owner, key) {
        val registry = owner?.activityResultRegistry ?: return@DisposableEffect NoOpDisposable()
        val registered = registry.register(key, contract) { currentOnResult(it) }
        launcher.value = registered
        pending.value?.let { registered.launch(it.input, it.options) }
        pending.value = null
        LauncherDisposable(registered, launcher)
    }
    return remember<(I) -> Unit> {
        { input ->
            @Suppress("UNCHECKED_CAST")
            val current = launcher.value as ActivityResultLauncher<I>?
            pending.value = if (current == null) PendingActivityLaunch(input, null) else null
            current?.launch(input)
        }
    }
}
