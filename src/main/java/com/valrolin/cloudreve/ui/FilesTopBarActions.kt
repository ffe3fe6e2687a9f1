/*
 * Provides the add and transfers buttons for a files top bar. The add button opens a dialog menu.
 * Its entries launch document pickers for files, images or a folder, or open a name dialog for a
 * new folder or file. Picker results go to the enqueue helpers with the caller's upload callbacks,
 * and typed names go to onCreateFolder or onCreateFile. rememberRegistryLauncher registers each
 * picker with the hosting activity's result registry and holds a launch until registration is
 * done.
 */
package com.valrolin.cloudreve.ui

import android.net.*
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

val TopBarActionIconSize = 24.dp

@Composable
fun FilesTopBarActions(
    onUploadFiles: (List<String>) -> Unit,
    onUploadFolder: (String) -> Unit,
    onCreateFolder: (String) -> Unit,
    onCreateFile: (String) -> Unit,
) {
    // The view's context serves both as the Context for starting activities and, in
    // rememberRegistryLauncher, as the registry owner.
    val activity = LocalView.current.context
    var menuOpen by remember { mutableStateOf(false) }
    var sheet by remember { mutableStateOf<CreateNameSheet?>(null) }
    val pickFiles = rememberRegistryLauncher(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        enqueueFileUploads(uris.map(Uri::toString), uris, activity, onUploadFiles)
    }
    val pickImages = rememberRegistryLauncher(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        enqueueImageUploads(uris.map(Uri::toString), uris, activity, onUploadFiles)
    }
    // The tree picker returns null on cancel, and then nothing is enqueued.
    val pickFolder = rememberRegistryLauncher(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) enqueueDirectoryUpload(uri.toString(), uri, activity, onUploadFolder)
    }
    IconButton({ menuOpen = true }, content = ComposableSingletonsFilesTopBarActions.add_icon)
    if (menuOpen) {
        Dialog({ menuOpen = false }) {
            Card {
                listOf(
                    R.string.files_menu_upload_files to { pickFiles(arrayOf("*/*")) },
                    R.string.files_menu_upload_images to { pickImages(arrayOf("image/*")) },
                    R.string.files_menu_upload_folder to { pickFolder(null) },
                    R.string.files_menu_new_folder to { sheet = CreateNameSheet.Folder },
                    R.string.files_menu_new_file to { sheet = CreateNameSheet.File },
                ).forEach { (title, action) ->
                    BasicComponent(stringResource(title), onClick = {
                        menuOpen = false
                        action()
                    })
                }
            }
        }
    }
    IconButton({ activity.startActivity(UploadProgressActivity.createIntent(activity)) }, content = ComposableSingletonsFilesTopBarActions.transfers_icon)
    // The name state is remembered inside this block. It leaves composition when sheet becomes
    // null, so each new dialog starts empty.
    sheet?.let { kind ->
        var name by remember { mutableStateOf("") }
        val folder = kind == CreateNameSheet.Folder
        Dialog({ sheet = null }) {
            Card {
                val label = stringResource(if (folder) R.string.files_menu_new_folder else R.string.files_menu_new_file)
                TextField(name, { name = it }, Modifier.padding(16.dp), label)
                Row(Modifier.padding(8.dp)) {
                    TextButton(stringResource(R.string.files_cancel), { sheet = null })
                    // Disabled for blank names. The name is passed on untrimmed.
                    TextButton(stringResource(R.string.files_create), {
                        if (folder) onCreateFolder(name) else onCreateFile(name)
                        sheet = null
                    }, enabled = name.isNotBlank())
                }
            }
        }
    }
}

@Composable
private fun <I, O> rememberRegistryLauncher(contract: ActivityResultContract<I, O>, onResult: suspend (O) -> Unit): (I) -> Unit {
    val scope = rememberCoroutineScope()
    // If the context is not a registry owner, the effect below registers nothing.
    val owner = LocalView.current.context as? ActivityResultRegistryOwner
    // rememberSaveable keeps the same registry key after activity recreation. Re-registering under
    // that key lets a pending result reach the new callback.
    val key = rememberSaveable { UUID.randomUUID().toString() }
    val launcher = remember { mutableStateOf<ActivityResultLauncher<*>?>(null) }
    val pending = remember { mutableStateOf<PendingActivityLaunch<I>?>(null) }
    // The registered callback always calls the latest onResult without registering again.
    val currentOnResult by rememberUpdatedState(onResult)
    DisposableEffect(owner, key) {
        val registry = owner?.activityResultRegistry ?: return@DisposableEffect NoOpDisposable()
        // The result is handed to a coroutine because onResult is suspend.
        val registered = registry.register(key, contract) { scope.launch { currentOnResult(it) } }
        launcher.value = registered
        // A launch requested before registration is replayed now and then cleared.
        pending.value?.let { registered.launch(it.input, it.options) }
        pending.value = null
        LauncherDisposable(registered, launcher)
    }
    // Launches at once if registered. Otherwise the input is stored, and a later request replaces
    // an earlier one.
    return { input ->
        @Suppress("UNCHECKED_CAST")
        val current = launcher.value as ActivityResultLauncher<I>?
        if (current == null) pending.value = PendingActivityLaunch(input, null) else current.launch(input)
    }
}
