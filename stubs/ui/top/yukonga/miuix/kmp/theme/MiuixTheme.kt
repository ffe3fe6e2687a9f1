// Stand-in for the Miuix UI library (not served by any registry), drawn with Compose foundation.
package top.yukonga.miuix.kmp.theme

import androidx.compose.runtime.*
import androidx.compose.ui.graphics.*
import androidx.compose.ui.text.*
import androidx.compose.ui.text.font.*
import androidx.compose.ui.unit.*

class Colors {
    val primary = Color(0xFF1B6AE0)
    val background = Color(0xFFF7F7F7)
    val onBackground = Color(0xFF1A1A1A)
    val surface = Color.White
    val onSurfaceVariantSummary = Color(0xFF6B6B6B)
    val error = Color(0xFFD32F2F)
}

class TextStyles {
    val title2 = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
    val main = TextStyle(fontSize = 17.sp)
    val body2 = TextStyle(fontSize = 14.sp)
    val footnote1 = TextStyle(fontSize = 13.sp)
}

@Composable
fun MiuixTheme(content: @Composable () -> Unit) = content()

object MiuixTheme {
    private val colors = Colors()
    private val styles = TextStyles()
    // Fixed values in this stub; the library reads these from locals that its MiuixTheme function
    // provides.
    val colorScheme: Colors @Composable get() = colors
    val textStyles: TextStyles @Composable get() = styles
}
