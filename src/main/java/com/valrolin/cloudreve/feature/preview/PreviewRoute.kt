package com.valrolin.cloudreve.feature.preview

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.grid.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.layout.*
import androidx.compose.ui.platform.*
import androidx.compose.ui.res.*
import androidx.compose.ui.unit.*
import androidx.lifecycle.compose.*
import coil3.compose.*
import java.time.format.*
import org.koin.compose.viewmodel.*
import top.yukonga.miuix.kmp.basic.*
import top.yukonga.miuix.kmp.icon.*
import top.yukonga.miuix.kmp.icon.extended.*
import top.yukonga.miuix.kmp.theme.*

/** The Preview tab: the drive's images under day headers; a scan runs when first shown. */
@Composable
fun PreviewRoute(contentPadding: PaddingValues, onOpenImage: (AlbumMediaItem) -> Unit, onOpenAlbum: () -> Unit) {
    val viewModel: AlbumViewModel = koinViewModel()
    val state by viewModel.state.collectAsStateWithLifecycle()
    Column(Modifier.fillMaxSize().padding(contentPadding)) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            AlbumSummary(
                if (state.isSyncing) stringResource(R.string.album_scanning)
                else stringResource(R.string.album_photo_count, state.photoCount),
                Modifier.weight(1f),
            )
            IconButton(onClick = onOpenAlbum) { Icon(MiuixIcons.Regular.Search, stringResource(R.string.album_search_title)) }
        }
        PullToRefresh(isRefreshing = state.isSyncing, onRefresh = viewModel::sync) {
            if (state.items.isEmpty() && !state.isSyncing) AlbumMessage(stringResource(R.string.album_empty))
            else AlbumGrid(state.items, onOpenImage, remember(viewModel) { AlbumThumbnailRequest(viewModel) })
        }
    }
}

@Composable
internal fun AlbumSummary(text: String, modifier: Modifier = Modifier) =
    Text(text, modifier, color = MiuixTheme.colorScheme.onSurfaceVariantSummary, style = MiuixTheme.textStyles.footnote1)

@Composable
internal fun AlbumMessage(text: String) = Box(Modifier.fillMaxSize().padding(24.dp), Alignment.Center) {
    Text(text, color = MiuixTheme.colorScheme.onSurfaceVariantSummary)
}

/** Photos fill the cells; each day's header spans the whole row. */
@Composable
internal fun AlbumGrid(items: List<AlbumGridItem>, onOpenImage: (AlbumMediaItem) -> Unit, onVisiblePhoto: (AlbumMediaItem) -> Unit) {
    val content = remember(items, onOpenImage, onVisiblePhoto) { AlbumGridItemContent(items, onOpenImage, onVisiblePhoto) }
    LazyVerticalGrid(GridCells.Adaptive(96.dp), Modifier.fillMaxSize()) {
        items(
            count = items.size,
            key = AlbumGridKey(::albumGridKey, items),
            span = AlbumGridSpan(::albumGridSpan, items),
            contentType = AlbumGridContentType(items),
        ) { index ->
            val item = items[index]
            if (item is AlbumGridItem.Header) AlbumDateHeader(item) else with(content) { invoke(index) }
        }
    }
}

private fun albumGridKey(index: Int, item: Any?): Any = when (item) {
    is AlbumGridItem.Header -> "day:${item.date}"
    is AlbumGridItem.Photo -> item.media.uri.value
    else -> index
}

private fun albumGridSpan(scope: LazyGridItemSpanScope, index: Int, item: Any) =
    GridItemSpan(if (item is AlbumGridItem.Header) scope.maxLineSpan else 1)

@Composable
private fun AlbumDateHeader(header: AlbumGridItem.Header) {
    val locale = LocalConfiguration.current.locales[0]
    val label = remember(header.date, locale) {
        header.date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale))
    }
    Text(label, Modifier.padding(start = 16.dp, top = 16.dp, bottom = 8.dp), style = MiuixTheme.textStyles.body2)
}

/** A square thumbnail that asks for its thumbnail URL when it first appears. */
@Composable
fun AlbumPhotoTile(item: AlbumGridItem.Photo, onOpenImage: (AlbumMediaItem) -> Unit, onVisiblePhoto: (AlbumMediaItem) -> Unit) {
    val media = item.media
    LaunchedEffect(media.uri) { onVisiblePhoto(media) }
    AsyncImage(
        model = media.thumbnailUrl,
        contentDescription = media.name,
        modifier = Modifier.aspectRatio(1f).padding(1.dp).background(MiuixTheme.colorScheme.surface).clickable { onOpenImage(media) },
        contentScale = ContentScale.Crop,
    )
}
