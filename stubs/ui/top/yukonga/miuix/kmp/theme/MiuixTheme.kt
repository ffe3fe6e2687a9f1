// Stand-in for the Miuix UI library (not served by any registry), drawn with Compose foundation.
package top.yukonga.miuix.kmp.theme

import androidx.compose.runtime.*
import androidx.compose.ui.graphics.*
import androidx.compose.ui.text.*
import androidx.compose.ui.text.font.*
import androidx.compose.ui.unit.*

class Colors(
    val primary: Color,
    val onPrimary: Color,
    val background: Color,
    val onBackground: Color,
    val surface: Color,
    val onSurface: Color,
    val onSurfaceVariantSummary: Color,
    val error: Color,
)

class TextStyles(val title2: TextStyle, val main: TextStyle, val body2: TextStyle, val footnote1: TextStyle)

private val LightColors = Colors(
    Color(0xFF1B6AE0), Color.White, Color(0xFFF7F7F7), Color(0xFF1A1A1A),
    Color.White, Color(0xFF1A1A1A), Color(0xFF6B6B6B), Color(0xFFD32F2F),
)

private val DefaultTextStyles = TextStyles(
    TextStyle(fontSize = 20.sp, fontWeight = FontWeight.SemiBold),
    TextStyle(fontSize = 17.sp),
    TextStyle(fontSize = 14.sp),
    TextStyle(fontSize = 13.sp),
)

@Composable
fun MiuixTheme(content: @Composable () -> Unit) = content()

object MiuixTheme {
    val colorScheme: Colors @Composable get() = LightColors
    val textStyles: TextStyles @Composable get() = DefaultTextStyles
}
