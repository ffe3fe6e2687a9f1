/*
 * Opens one folder per activity. It reads the uri and name extras and gets a FilesViewModel keyed
 * and parameterised by the folder uri. It shows FilesRoute with top bar actions wired to the view
 * model's upload and create methods. Opening a sub-folder starts another FolderActivity, and files
 * route to preview, music or detail activities.
 */
package com.valrolin.cloudreve.ui

import android.content.*
import android.os.*
import androidx.activity.compose.*
import com.valrolin.cloudreve.core.domain.model.*
import com.valrolin.cloudreve.core.ui.*
import com.valrolin.cloudreve.feature.files.*
import org.koin.compose.viewmodel.*
import org.koin.core.parameter.*
import top.yukonga.miuix.kmp.basic.*

class FolderActivity : CloudreveActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The uri extra must be present, because !! throws otherwise.
        val uri = CloudreveUri(intent.getStringExtra("uri")!!)
        setContent {
            // Keying by uri gives each folder its own view model instance. parametersOf hands the
            // uri to the Koin definition.
            val viewModel = koinViewModel<FilesViewModel>(key = uri.value) { parametersOf(uri) }
            MiuixCloudreveTheme {
                Scaffold(
                    topBar = {
                        TopAppBar(
                            intent.getStringExtra("name").orEmpty(),
                            navigationIcon = { IconButton(::finish, content = ComposableSingletonsFolderActivity.back_icon) },
                            actions = {
                                FilesTopBarActions(
                                    viewModel::enqueueUploads, viewModel::enqueueDirectoryUpload, viewModel::createFolder, viewModel::createFile,
                                )
                            },
                        )
                    },
                ) { padding ->
                    FilesRoute(
                        padding,
                        { startFolderActivity(it.uri, it.name) },
                        ::startImagePreviewActivity,
                        ::startMusicPlayerActivity,
                        ::startFileDetailActivity,
                        viewModel,
                    )
                }
            }
        }
    }
}

/**
 * The extra keys must match the ones read in onCreate.
 */
fun Context.startFolderActivity(uri: CloudreveUri, name: String) =
    startActivityFromAnyContext(Intent(this, FolderActivity::class.java).putExtra("uri", uri.value).putExtra("name", name))
