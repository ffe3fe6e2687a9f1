/*
 * Draws one file entry with a thumbnail or type icon, the name and a summary line, plus a checkbox
 * while selection is active. Tap and long press go to their callbacks, and a selected row gets a
 * tinted background.
 */
package com.valrolin.cloudreve.core.ui

import android.text.format.*
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.graphics.*
import androidx.compose.ui.layout.*
import androidx.compose.ui.platform.*
import androidx.compose.ui.unit.*
import coil3.compose.*
import coil3.request.*
import com.valrolin.cloudreve.core.domain.model.*
import top.yukonga.miuix.kmp.basic.*
import top.yukonga.miuix.kmp.icon.*
import top.yukonga.miuix.kmp.icon.extended.*
import top.yukonga.miuix.kmp.theme.*

@Composable
fun FileRow(
    file: FileNode,
    selected: Boolean,
    selectionActive: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onCheck: () -> Unit,
    modifier: Modifier = Modifier,
    thumbnailUrl: String? = null,
    thumbnailCacheGeneration: Int = 0,
) {
    val context = LocalContext.current
    val updated = DateUtils.getRelativeTimeSpanString(context, file.updatedAtEpochMillis)
    // Folders show only the relative time; other files show the short size, a dot and the time,
    // such as "2.4 MB · 3 minutes ago".
    val summary = if (file.type == FileType.Folder) "$updated" else Formatter.formatShortFileSize(context, file.size) + " · " + updated
    Row(
        modifier.background(if (selected) MiuixTheme.colorScheme.primary.copy(alpha = 0.12f) else Color.Transparent)
            .combinedClickable(onLongClick = onLongClick, onClick = onClick).padding(12.dp, 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val iconModifier = Modifier.padding(end = 12.dp).size(40.dp)
        // Only images that have a URL load a thumbnail; an image without one falls back to the
        // image icon.
        if (file.type == FileType.Image && thumbnailUrl != null) {
            // The key joins URL and generation, for example "url#3", so a higher generation skips
            // memory and disk cache entries made earlier for the same URL.
            val key = "$thumbnailUrl#$thumbnailCacheGeneration"
            // The request is rebuilt only when the key changes.
            val request = remember(key) { ImageRequest.Builder(context).data(thumbnailUrl).memoryCacheKey(key).diskCacheKey(key).build() }
            AsyncImage(request, file.name, iconModifier, contentScale = ContentScale.Crop)
        } else {
            val icon = when (file.type) {
                FileType.Folder -> MiuixIcons.Regular.Folder
                FileType.Image -> MiuixIcons.Regular.Image
                FileType.Audio -> MiuixIcons.Regular.Music
                FileType.Video -> MiuixIcons.Regular.Play
                else -> MiuixIcons.Regular.File
            }
            Icon(icon, null, iconModifier, MiuixTheme.colorScheme.primary)
        }
        Column(Modifier.weight(1f)) {
            Text(file.name, maxLines = 1)
            Text(summary, color = MiuixTheme.colorScheme.onSurfaceVariantSummary, style = MiuixTheme.textStyles.body2, maxLines = 1)
        }
        // The checkbox ignores the new checked value and just calls onCheck; selected stays the
        // source of truth.
        if (selectionActive) Checkbox(selected, { onCheck() })
    }
}
