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
import androidx.compose.ui.graphics.*
import androidx.compose.ui.graphics.drawscope.*
import androidx.compose.ui.graphics.vector.*
import androidx.compose.ui.semantics.*
import androidx.compose.ui.text.*
import androidx.compose.ui.text.input.*
import androidx.compose.ui.text.style.*
import androidx.compose.ui.unit.*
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
    textAlign: TextAlign? = null,
) = BasicText(
    text, modifier,
    style.copy(
        color = color.takeOrElse { style.color.takeOrElse { MiuixTheme.colorScheme.onBackground } },
        textAlign = textAlign ?: style.textAlign,
    ),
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
fun IconButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: @Composable () -> Unit) =
    Box(modifier.size(40.dp).clip(CircleShape).clickable(enabled, role = Role.Button, onClick = onClick), Alignment.Center) {
        content()
    }

@Composable
private fun Modifier.button(enabled: Boolean, onClick: () -> Unit) = clip(RoundedCornerShape(12.dp))
    .background(MiuixTheme.colorScheme.primary.copy(alpha = if (enabled) 0.15f else 0.05f))
    .clickable(enabled, role = Role.Button, onClick = onClick)
    .padding(20.dp, 12.dp)

@Composable
fun Button(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: @Composable RowScope.() -> Unit) =
    Row(modifier.button(enabled, onClick), Arrangement.Center, Alignment.CenterVertically, content)

@Composable
fun TextButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) =
    Box(modifier.button(enabled, onClick), Alignment.Center) { Text(text, color = MiuixTheme.colorScheme.primary) }

@Composable
fun TextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String = "",
    singleLine: Boolean = true,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    trailingIcon: (@Composable () -> Unit)? = null,
) {
    val colors = MiuixTheme.colorScheme
    BasicTextField(
        value, onValueChange, modifier,
        textStyle = MiuixTheme.textStyles.main.copy(color = colors.onSurface),
        keyboardOptions = keyboardOptions, singleLine = singleLine,
        visualTransformation = visualTransformation, cursorBrush = SolidColor(colors.primary),
    ) { field ->
        Row(
            Modifier.clip(RoundedCornerShape(12.dp)).background(colors.onSurfaceVariantSummary.copy(alpha = 0.08f))
                .padding(16.dp, 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                if (label.isNotEmpty()) {
                    Text(label, color = colors.onSurfaceVariantSummary, style = MiuixTheme.textStyles.footnote1)
                }
                field()
            }
            trailingIcon?.invoke()
        }
    }
}

@Composable
fun Card(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) =
    Column(modifier.clip(RoundedCornerShape(16.dp)).background(MiuixTheme.colorScheme.surface), content = content)

@Composable
fun Checkbox(checked: Boolean, onCheckedChange: ((Boolean) -> Unit)?, modifier: Modifier = Modifier) {
    val colors = MiuixTheme.colorScheme
    Box(
        modifier.size(24.dp).clip(RoundedCornerShape(6.dp))
            .background(if (checked) colors.primary else colors.onSurfaceVariantSummary.copy(alpha = 0.25f))
            .toggleable(checked, enabled = onCheckedChange != null, role = Role.Checkbox) { onCheckedChange?.invoke(it) },
        Alignment.Center,
    ) { if (checked) Icon(MiuixIcons.Regular.Check, null, Modifier.size(18.dp), colors.onPrimary) }
}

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
    modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(enabled, onClick = onClick) else Modifier)
        .padding(insideMargin),
    verticalAlignment = Alignment.CenterVertically,
) {
    Column(Modifier.weight(1f)) {
        title?.let { Text(it) }
        summary?.let {
            Text(it, color = MiuixTheme.colorScheme.onSurfaceVariantSummary, style = MiuixTheme.textStyles.body2)
        }
    }
    rightActions()
}

object BasicComponentDefaults {
    val insideMargin = PaddingValues(16.dp, 14.dp)
}

@Composable
fun InfiniteProgressIndicator(modifier: Modifier = Modifier) {
    val color = MiuixTheme.colorScheme.primary
    Canvas(modifier.size(28.dp).progressSemantics()) { inset(4f) { drawArc(color, 0f, 270f, false, style = Stroke(8f)) } }
}

@Composable
fun LinearProgressIndicator(progress: Float, modifier: Modifier = Modifier) {
    val primary = MiuixTheme.colorScheme.primary
    val track = primary.copy(alpha = 0.2f)
    Box(modifier.fillMaxWidth().height(4.dp).progressSemantics(progress).clip(CircleShape).background(track)) {
        Box(Modifier.fillMaxWidth(progress.coerceIn(0f, 1f)).fillMaxHeight().background(primary))
    }
}
