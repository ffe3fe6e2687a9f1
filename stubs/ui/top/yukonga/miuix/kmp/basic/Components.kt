// Stand-in for the Miuix UI library (not served by any registry), drawn with Compose foundation.
package top.yukonga.miuix.kmp.basic

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.selection.*
import androidx.compose.foundation.shape.*
import androidx.compose.foundation.text.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.draw.*
import androidx.compose.ui.geometry.*
import androidx.compose.ui.graphics.*
import androidx.compose.ui.graphics.vector.*
import androidx.compose.ui.input.nestedscroll.*
import androidx.compose.ui.semantics.*
import androidx.compose.ui.text.*
import androidx.compose.ui.text.input.*
import androidx.compose.ui.text.style.*
import androidx.compose.ui.unit.*
import kotlinx.coroutines.*
import top.yukonga.miuix.kmp.icon.*
import top.yukonga.miuix.kmp.icon.extended.*
import top.yukonga.miuix.kmp.theme.*

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    style: TextStyle = MiuixTheme.textStyles.main,
    maxLines: Int = Int.MAX_VALUE,
    textAlign: TextAlign = TextAlign.Unspecified,
) = BasicText(
    text, modifier, style.copy(color.takeOrElse { MiuixTheme.colorScheme.onBackground }, textAlign = textAlign),
    overflow = TextOverflow.Ellipsis, maxLines = maxLines,
)

@Composable
fun Icon(
    imageVector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = MiuixTheme.colorScheme.onBackground,
) = Image(imageVector, contentDescription, modifier, colorFilter = ColorFilter.tint(tint))

@Composable
fun IconButton(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable () -> Unit) =
    Box(modifier.clickable(role = Role.Button, onClick = onClick).padding(8.dp)) { content() }

@Composable
private fun Modifier.button(enabled: Boolean, onClick: () -> Unit) = clip(RoundedCornerShape(12.dp))
    .background(MiuixTheme.colorScheme.primary.copy(alpha = if (enabled) 0.15f else 0.05f))
    .clickable(enabled, role = Role.Button, onClick = onClick)
    .padding(20.dp, 12.dp)

@Composable
fun Button(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: @Composable RowScope.() -> Unit) =
    Row(modifier.button(enabled, onClick), Arrangement.Center, content = content)

@Composable
fun TextButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) =
    Text(text, modifier.button(enabled, onClick), MiuixTheme.colorScheme.primary)

@Composable
fun TextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String = "",
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailingIcon: (@Composable () -> Unit)? = null,
) = BasicTextField(
    value, onValueChange, modifier.background(MiuixTheme.colorScheme.surface).padding(16.dp, 8.dp),
    textStyle = MiuixTheme.textStyles.main, singleLine = true, visualTransformation = visualTransformation,
) { field ->
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label, color = MiuixTheme.colorScheme.onSurfaceVariantSummary, style = MiuixTheme.textStyles.footnote1)
            field()
        }
        trailingIcon?.invoke()
    }
}

@Composable
fun Card(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) =
    Column(modifier.clip(RoundedCornerShape(16.dp)).background(MiuixTheme.colorScheme.surface), content = content)

@Composable
fun Checkbox(checked: Boolean, onCheckedChange: ((Boolean) -> Unit)?, modifier: Modifier = Modifier) = Icon(
    MiuixIcons.Regular.Check, null,
    modifier.toggleable(checked, onCheckedChange != null, Role.Checkbox) { onCheckedChange?.invoke(it) }
        .background(MiuixTheme.colorScheme.onSurfaceVariantSummary.copy(alpha = 0.25f), RoundedCornerShape(6.dp)),
    if (checked) MiuixTheme.colorScheme.primary else Color.Transparent,
)

@Composable
fun BasicComponent(
    title: String? = null,
    summary: String? = null,
    modifier: Modifier = Modifier,
    insideMargin: PaddingValues = BasicComponentDefaults.insideMargin,
    onClick: (() -> Unit)? = null,
    enabled: Boolean = true,
    rightActions: @Composable RowScope.() -> Unit = {},
) = Row(
    modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(enabled, onClick = onClick) else Modifier).padding(insideMargin),
    verticalAlignment = Alignment.CenterVertically,
) {
    Column(Modifier.weight(1f)) {
        title?.let { Text(it) }
        summary?.let { Text(it, color = MiuixTheme.colorScheme.onSurfaceVariantSummary, style = MiuixTheme.textStyles.body2) }
    }
    rightActions()
}

object BasicComponentDefaults {
    val insideMargin = PaddingValues(16.dp, 14.dp)
}

/**
 * A still ring that never animates, while the library's indicator spins.
 */
@Composable
fun InfiniteProgressIndicator(modifier: Modifier = Modifier) =
    Box(modifier.size(28.dp).progressSemantics().border(4.dp, MiuixTheme.colorScheme.primary, CircleShape))

@Composable
fun LinearProgressIndicator(progress: Float, modifier: Modifier = Modifier) = Box(
    modifier.fillMaxWidth(progress).height(4.dp).progressSemantics(progress).background(MiuixTheme.colorScheme.primary),
)

@Composable
fun Scaffold(
    modifier: Modifier = Modifier,
    topBar: @Composable () -> Unit = {},
    bottomBar: @Composable () -> Unit = {},
    content: @Composable (PaddingValues) -> Unit,
) = Column(modifier.background(MiuixTheme.colorScheme.background).safeDrawingPadding()) {
    topBar()
    // Content always gets zero padding and the bars sit around it in a column, while the library's
    // Scaffold passes content the space its bars take.
    Box(Modifier.weight(1f)) { content(PaddingValues()) }
    bottomBar()
}

@Composable
fun TopAppBar(
    title: String,
    modifier: Modifier = Modifier,
    navigationIcon: @Composable () -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {},
) = Row(modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
    navigationIcon()
    Text(title, Modifier.weight(1f).padding(8.dp), style = MiuixTheme.textStyles.title2, maxLines = 1)
    actions()
}

data class NavigationItem(val label: String, val icon: ImageVector)

@Composable
fun NavigationBar(items: List<NavigationItem>, selected: Int, onClick: (Int) -> Unit, modifier: Modifier = Modifier) =
    Row(modifier.background(MiuixTheme.colorScheme.surface)) {
        items.forEachIndexed { index, item ->
            val tint = if (index == selected) MiuixTheme.colorScheme.primary else MiuixTheme.colorScheme.onSurfaceVariantSummary
            val tab = Modifier.weight(1f).selectable(index == selected, role = Role.Tab) { onClick(index) }.padding(8.dp)
            Column(tab, horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(item.icon, null, tint = tint)
                Text(item.label, color = tint, style = MiuixTheme.textStyles.footnote1)
            }
        }
    }

@Composable
fun PullToRefresh(
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    refreshTexts: List<String> = emptyList(),
    content: @Composable () -> Unit,
) {
    val refresh by rememberUpdatedState { if (!isRefreshing) onRefresh() }
    var pull by remember { mutableFloatStateOf(0f) }
    var done by remember { mutableStateOf(false) }
    LaunchedEffect(isRefreshing, done) {
        if (!isRefreshing && done) {
            delay(1000)
            done = false
        }
    }
    val connection = remember {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource) = drag(minOf(available.y, 0f))

            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource) =
                drag(if (source == NestedScrollSource.UserInput) maxOf(available.y, 0f) else 0f)

            fun drag(dy: Float) = pull.let { old ->
                pull = maxOf(old + dy, 0f)
                Offset(0f, pull - old)
            }

            override suspend fun onPreFling(available: Velocity): Velocity {
                if (pull >= 200) {
                    refresh()
                    done = true
                }
                pull = 0f
                return Velocity.Zero
            }
        }
    }
    val index = if (isRefreshing) 2 else if (pull >= 200) 1 else if (pull > 0) 0 else if (done) 3 else -1
    Column(modifier.nestedScroll(connection)) {
        refreshTexts.getOrNull(index)?.let { Text(it, Modifier.fillMaxWidth().padding(8.dp), textAlign = TextAlign.Center) }
        content()
    }
}
