/*
 * Draws the album tab: a status row showing either scanning or the photo count with a search
 * button, over a pull-to-refresh grid. AlbumGrid is also used by the search screen. It builds
 * per-index key, span and content-type helpers from the item list, so date headers fill a whole
 * row and photos take one adaptive cell. Each photo tile calls onVisiblePhoto once per uri when it
 * is composed.
 */
package com.valrolin.cloudreve.feature.preview

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.grid.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.graphics.vector.*
import androidx.compose.ui.layout.*
import androidx.compose.ui.res.*
import androidx.compose.ui.unit.*
import androidx.lifecycle.compose.*
import coil3.compose.*
import java.time.format.*
import org.koin.compose.viewmodel.*
import top.yukonga.miuix.kmp.basic.*
import top.yukonga.miuix.kmp.icon.*
import top.yukonga.miuix.kmp.icon.extended.*

@Composable
fun PreviewRoute(contentPadding: PaddingValues, onOpenImage: (AlbumMediaItem) -> Unit, onOpenAlbum: () -> Unit) {
    val viewModel: AlbumViewModel = koinViewModel()
    val state by viewModel.state.collectAsStateWithLifecycle()
    Column(Modifier.padding(contentPadding)) {
        BasicComponent(
            summary = if (state.isSyncing) stringResource(R.string.album_scanning)
            else stringResource(R.string.album_photo_count, state.photoCount),
            rightActions = { MediaAction(MiuixIcons.Regular.Search, R.string.album_search_title, onOpenAlbum) },
        )
        // Pulling calls sync, and the indicator follows isSyncing.
        PullToRefresh(state.isSyncing, viewModel::sync) { AlbumGrid(viewModel, state, onOpenImage) }
    }
}

@Composable
internal fun MediaAction(icon: ImageVector, label: Int, onClick: () -> Unit) =
    IconButton(onClick) { Icon(icon, stringResource(label)) }

@Composable
internal fun AlbumGrid(viewModel: AlbumViewModel, state: AlbumUiState, onOpenImage: (AlbumMediaItem) -> Unit) {
    val items = state.items
    // The content is remembered against items and onOpenImage only. A new list or callback
    // rebuilds it, but a different viewModel alone does not.
    val content = remember(items, onOpenImage) { AlbumGridItemContent(items, onOpenImage, AlbumThumbnailRequest(viewModel)) }
    // The empty message appears only once syncing has stopped, so a first scan does not show it.
    // The grid is still composed below the message.
    if (items.isEmpty() && !state.isSyncing) Text(stringResource(R.string.album_empty), Modifier.padding(16.dp))
    LazyVerticalGrid(GridCells.Adaptive(96.dp), Modifier.fillMaxSize()) {
        items(items.size, AlbumGridKey(::albumGridKey, items), AlbumGridSpan(::albumGridSpan, items), AlbumGridContentType(items)) {
            val item = items[it]
            if (item is AlbumGridItem.Header) {
                // The medium localized date format follows the device locale.
                val label = item.date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
                Text(label, Modifier.padding(16.dp, 16.dp, 16.dp, 8.dp))
            } else with(content) { invoke(it) }
        }
    }
}

/**
 * Photos are keyed by their uri string. Headers are keyed by their data class text, which includes
 * the date.
 */
private fun albumGridKey(index: Int, item: Any?): Any = if (item is AlbumGridItem.Photo) item.media.uri.value else item.toString()

/**
 * A header takes the full line span so that it starts its own row.
 */
private fun albumGridSpan(scope: LazyGridItemSpanScope, index: Int, item: Any) =
    GridItemSpan(if (item is AlbumGridItem.Header) scope.maxLineSpan else 1)

@Composable
fun AlbumPhotoTile(item: AlbumGridItem.Photo, onOpenImage: (AlbumMediaItem) -> Unit, onVisiblePhoto: (AlbumMediaItem) -> Unit) {
    val media = item.media
    // Keyed on the uri, so the callback runs again only when the tile shows a different photo.
    LaunchedEffect(media.uri) { onVisiblePhoto(media) }
    // A square cell with a 1 dp gap. Crop below fills it whatever the image shape.
    val modifier = Modifier.aspectRatio(1f).padding(1.dp).clickable { onOpenImage(media) }
    AsyncImage(media.thumbnailUrl, media.name, modifier, contentScale = ContentScale.Crop)
}
