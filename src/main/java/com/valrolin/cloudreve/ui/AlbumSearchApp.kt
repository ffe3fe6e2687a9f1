package com.valrolin.cloudreve.ui

import android.app.*
import android.content.*
import androidx.compose.foundation.layout.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.res.*
import androidx.compose.ui.unit.*
import androidx.lifecycle.compose.*
import com.valrolin.cloudreve.R
import com.valrolin.cloudreve.core.ui.*
import com.valrolin.cloudreve.feature.preview.*
import org.koin.compose.viewmodel.*
import top.yukonga.miuix.kmp.basic.*
import top.yukonga.miuix.kmp.icon.*
import top.yukonga.miuix.kmp.icon.extended.*

/** Album search: the photos whose name contains the query, in the album grid. */
@Composable
fun AlbumSearchApp(onBack: () -> Unit, onPreviewMedia: (AlbumMediaItem) -> Unit) {
    val viewModel: AlbumViewModel = koinViewModel()
    val state by viewModel.state.collectAsStateWithLifecycle()
    val onQueryChange = remember(viewModel) { AlbumQueryChange(viewModel) }
    var query by remember { mutableStateOf(state.query) }
    val edit = { value: String -> query = value; onQueryChange(value) }
    MiuixCloudreveTheme {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = stringResource(R.string.album_search_title),
                    navigationIcon = { IconButton(onBack) { Icon(MiuixIcons.Regular.Back, stringResource(R.string.album_search_back)) } },
                )
            },
        ) { padding ->
            Column(Modifier.fillMaxSize().padding(padding)) {
                TextField(
                    value = query,
                    onValueChange = edit,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    label = stringResource(R.string.album_search_label),
                    trailingIcon = if (query.isEmpty()) null else {
                        { IconButton({ edit("") }) { Icon(MiuixIcons.Regular.Close, stringResource(R.string.album_search_clear)) } }
                    },
                )
                when {
                    query.isBlank() -> AlbumMessage(stringResource(R.string.album_search_hint))
                    state.items.isEmpty() -> AlbumMessage(stringResource(R.string.album_empty))
                    else -> {
                        AlbumSummary(stringResource(R.string.album_photo_count, state.photoCount), Modifier.padding(horizontal = 16.dp))
                        AlbumGrid(state.items, onPreviewMedia, remember(viewModel) { AlbumThumbnailRequest(viewModel) })
                    }
                }
            }
        }
    }
}

fun Context.startAlbumSearchActivity() {
    val intent = Intent(this, AlbumSearchActivity::class.java)
    if (this !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
}
