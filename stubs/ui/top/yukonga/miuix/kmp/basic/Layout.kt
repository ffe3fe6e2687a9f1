// Stand-in for the Miuix UI library (not served by any registry), drawn with Compose foundation.
package top.yukonga.miuix.kmp.basic

import androidx.compose.foundation.*
import androidx.compose.foundation.gestures.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.selection.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.geometry.*
import androidx.compose.ui.graphics.vector.*
import androidx.compose.ui.input.nestedscroll.*
import androidx.compose.ui.platform.*
import androidx.compose.ui.semantics.*
import androidx.compose.ui.text.style.*
import androidx.compose.ui.unit.*
import kotlinx.coroutines.*
import top.yukonga.miuix.kmp.theme.*

@Composable
fun Scaffold(
    modifier: Modifier = Modifier,
    topBar: @Composable () -> Unit = {},
    bottomBar: @Composable () -> Unit = {},
    content: @Composable (PaddingValues) -> Unit,
) = Column(modifier.fillMaxSize().background(MiuixTheme.colorScheme.background).safeDrawingPadding()) {
    topBar()
    Box(Modifier.weight(1f)) { content(PaddingValues(0.dp)) }
    bottomBar()
}

@Composable
fun TopAppBar(
    title: String,
    modifier: Modifier = Modifier,
    navigationIcon: @Composable () -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {},
) = Row(modifier.fillMaxWidth().height(56.dp).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
    navigationIcon()
    Text(title, Modifier.weight(1f).padding(horizontal = 8.dp), style = MiuixTheme.textStyles.title2, maxLines = 1)
    actions()
}

data class NavigationItem(val label: String, val icon: ImageVector)

@Composable
fun NavigationBar(items: List<NavigationItem>, selected: Int, onClick: (Int) -> Unit, modifier: Modifier = Modifier) =
    Row(modifier.fillMaxWidth().background(MiuixTheme.colorScheme.surface).height(64.dp)) {
        items.forEachIndexed { index, item ->
            val colors = MiuixTheme.colorScheme
            val tint = if (index == selected) colors.primary else colors.onSurfaceVariantSummary
            Column(
                Modifier.weight(1f).fillMaxHeight().selectable(index == selected, role = Role.Tab) { onClick(index) },
                Arrangement.Center,
                Alignment.CenterHorizontally,
            ) {
                Icon(item.icon, null, tint = tint)
                Text(item.label, color = tint, style = MiuixTheme.textStyles.footnote1, maxLines = 1)
            }
        }
    }

/** Pull down past a threshold and release to refresh; refreshTexts: pull, release, refreshing, done. */
@Composable
fun PullToRefresh(
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    refreshTexts: List<String> = emptyList(),
    content: @Composable () -> Unit,
) {
    val threshold = with(LocalDensity.current) { 80.dp.toPx() }
    val refresh by rememberUpdatedState { if (!isRefreshing) onRefresh() }
    var pull by remember { mutableFloatStateOf(0f) }
    var seen by remember { mutableStateOf(false) }
    var done by remember { mutableStateOf(false) }
    LaunchedEffect(isRefreshing) {
        if (isRefreshing) seen = true else if (seen) { seen = false; done = true; delay(1000); done = false }
    }
    fun drag(dy: Float): Float = pull.let { old -> pull = (old + dy / 2).coerceAtLeast(0f); (pull - old) * 2 }
    fun release() {
        if (pull >= threshold) refresh()
        pull = 0f
    }
    val connection = remember {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource) =
                if (available.y < 0 && pull > 0) Offset(0f, drag(available.y)) else Offset.Zero

            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource) =
                if (available.y > 0 && source == NestedScrollSource.UserInput) Offset(0f, drag(available.y)) else Offset.Zero

            override suspend fun onPreFling(available: Velocity) = Velocity.Zero.also { release() }
        }
    }
    val index = if (isRefreshing) 2 else if (pull >= threshold) 1 else if (pull > 0) 0 else if (done) 3 else -1
    val dragState = rememberDraggableState { drag(it) }
    Column(modifier.nestedScroll(connection).draggable(dragState, Orientation.Vertical, onDragStopped = { release() })) {
        refreshTexts.getOrNull(index)?.let {
            Text(
                it, Modifier.fillMaxWidth().padding(8.dp), MiuixTheme.colorScheme.onSurfaceVariantSummary,
                MiuixTheme.textStyles.footnote1, textAlign = TextAlign.Center,
            )
        }
        Box(Modifier.weight(1f)) { content() }
    }
}
