/*
 * Builds the album search screen: a top bar with back, a search field and the shared AlbumGrid fed
 * by an AlbumViewModel. Every edit updates the local text and forwards it through
 * AlbumQueryChange. The clear icon uses the same path with an empty string.
 * startAlbumSearchActivity opens AlbumSearchActivity.
 */
package com.valrolin.cloudreve.ui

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

@Composable
fun AlbumSearchApp(onBack: () -> Unit, onPreviewMedia: (AlbumMediaItem) -> Unit) {
    val viewModel: AlbumViewModel = koinViewModel()
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Remembered per view model, so the same callback object survives recomposition.
    val onQueryChange = remember(viewModel) { AlbumQueryChange(viewModel) }
    // The field text is held here and is not read back from the view model state.
    var query by remember { mutableStateOf("") }
    // Each edit updates both the field and the view model, so the two stay in step.
    val edit = { value: String -> query = value; onQueryChange(value) }
    MiuixCloudreveTheme {
        Scaffold(
            topBar = {
                TopAppBar(
                    stringResource(R.string.album_search_title),
                    navigationIcon = { MediaAction(MiuixIcons.Regular.Back, R.string.common_back, onBack) },
                )
            },
        ) { padding ->
            Column(Modifier.padding(padding)) {
                TextField(
                    query, edit, Modifier.fillMaxWidth().padding(16.dp, 8.dp), stringResource(R.string.album_search_label),
                    trailingIcon = { MediaAction(MiuixIcons.Regular.Close, R.string.album_search_clear) { edit("") } },
                )
                AlbumGrid(viewModel, state, onPreviewMedia)
            }
        }
    }
}

fun Context.startAlbumSearchActivity() = startActivityFromAnyContext(Intent(this, AlbumSearchActivity::class.java))
