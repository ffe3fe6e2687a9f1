package com.valrolin.cloudreve.ui

import android.app.*
import android.content.*
import android.os.*
import androidx.activity.*
import androidx.activity.compose.*
import com.valrolin.cloudreve.core.common.locale.*
import com.valrolin.cloudreve.core.domain.model.*
import com.valrolin.cloudreve.core.ui.*
import com.valrolin.cloudreve.feature.files.*
import org.koin.compose.viewmodel.*
import org.koin.core.parameter.*
import top.yukonga.miuix.kmp.basic.*

class FolderActivity : ComponentActivity() {
    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(newBase.withSavedLanguage())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableCloudreveImmersiveSystemBars()
        val uri = CloudreveUri(intent.getStringExtra(EXTRA_URI) ?: CloudreveUri.root)
        val name = intent.getStringExtra(EXTRA_NAME) ?: uri.name
        setContent {
            val viewModel = koinViewModel<FilesViewModel>(key = uri.value, parameters = { parametersOf(uri) })
            MiuixCloudreveTheme {
                Scaffold(
                    topBar = {
                        TopAppBar(
                            title = name,
                            navigationIcon = { IconButton(onClick = ::finish, content = ComposableSingletonsFolderActivity.back_icon) },
                            actions = {
                                FilesTopBarActions(
                                    onUploadFiles = viewModel::enqueueUploads,
                                    onUploadFolder = viewModel::enqueueDirectoryUpload,
                                    onCreateFolder = viewModel::createFolder,
                                    onCreateFile = viewModel::createFile,
                                )
                            },
                        )
                    },
                ) { padding ->
                    FilesRoute(
                        contentPadding = padding,
                        onOpenFolder = { startFolderActivity(it.uri, it.name) },
                        onOpenImage = { startImagePreviewActivity(it) },
                        onOpenAudio = { startMusicPlayerActivity(it) },
                        onOpenFileDetail = { startFileDetailActivity(it) },
                        viewModel = viewModel,
                    )
                }
            }
        }
    }
}

private const val EXTRA_URI = "uri"
private const val EXTRA_NAME = "name"

fun Context.startFolderActivity(uri: CloudreveUri, name: String) {
    val intent = Intent(this, FolderActivity::class.java).putExtra(EXTRA_URI, uri.value).putExtra(EXTRA_NAME, name)
    if (this !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
}
