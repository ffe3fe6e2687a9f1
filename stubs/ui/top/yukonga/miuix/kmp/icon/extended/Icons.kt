// Stand-in for the Miuix UI library (not served by any registry), drawn with Compose foundation.
package top.yukonga.miuix.kmp.icon.extended

import androidx.compose.ui.graphics.*
import androidx.compose.ui.graphics.vector.*
import androidx.compose.ui.unit.*
import top.yukonga.miuix.kmp.icon.*

private val cache = HashMap<String, ImageVector>()

private fun icon(path: String): ImageVector = cache.getOrPut(path) {
    ImageVector.Builder("", 24.dp, 24.dp, 24f, 24f)
        .addPath(PathParser().parsePathString(path).toNodes(), PathFillType.EvenOdd, fill = SolidColor(Color.Black))
        .build()
}

val MiuixIcons.Regular.Add get() = icon("M11 4h2v7h7v2h-7v7h-2v-7H4v-2h7z")
val MiuixIcons.Regular.Back get() = icon("M15 4l1.5 1.5L10 12l6.5 6.5L15 20l-8-8z")
val MiuixIcons.Regular.Close get() = icon("M6 4.6l6 6 6-6 1.4 1.4-6 6 6 6-1.4 1.4-6-6-6 6L4.6 18l6-6-6-6z")
val MiuixIcons.Regular.More get() = icon("M4 10h4v4H4zM10 10h4v4h-4zM16 10h4v4h-4z")
val MiuixIcons.Regular.Update get() = icon("M7 3l4 5H8v8H6V8H3zM17 21l-4-5h3V8h2v8h3z")
val MiuixIcons.Regular.Delete get() = icon("M9 3h6v2h5v2H4V5h5zM6 9h12l-1 12H7z")
val MiuixIcons.Regular.Download get() = icon("M11 3h2v9h4l-5 5-5-5h4zM4 19h16v2H4z")
val MiuixIcons.Regular.Share get() = icon("M11 16V7H7l5-5 5 5h-4v9zM4 12h2v7h12v-7h2v9H4z")
val MiuixIcons.Regular.Search get() = icon("M3 10a7 7 0 1 0 14 0a7 7 0 1 0-14 0zM5 10a5 5 0 1 0 10 0a5 5 0 1 0-10 0zM15.3 16.7l1.4-1.4 4.6 4.6-1.4 1.4z")
val MiuixIcons.Regular.Edit get() = icon("M4 17L14 7l3 3-10 10H4zM15 6l2-2 3 3-2 2z")
val MiuixIcons.Regular.Undo get() = icon("M3 9l6-5v3h7a5 5 0 0 1 0 10h-4v-2h4a3 3 0 0 0 0-6H9v3z")
val MiuixIcons.Regular.Redo get() = icon("M21 9l-6-5v3H8a5 5 0 0 0 0 10h4v-2H8a3 3 0 0 1 0-6h7v3z")
val MiuixIcons.Regular.Play get() = icon("M8 5v14l11-7z")
val MiuixIcons.Regular.Pause get() = icon("M6 5h4v14H6zM14 5h4v14h-4z")
val MiuixIcons.Regular.Folder get() = icon("M2 5h8l2 2h10v13H2z")
val MiuixIcons.Regular.File get() = icon("M5 2h10l5 5v15H5z")
val MiuixIcons.Regular.Image get() = icon("M3 4h18v16H3zM5 18h14l-4.5-6-3.5 4.5-2.5-3z")
val MiuixIcons.Regular.Music get() = icon("M9 4h11v12a3 3 0 1 1-2-2.8V8h-7v10a3 3 0 1 1-2-2.8z")
val MiuixIcons.Regular.Settings get() = icon("M12 2l3 3h4v4l3 3-3 3v4h-4l-3 3-3-3H5v-4l-3-3 3-3V5h4zM9 12a3 3 0 1 0 6 0a3 3 0 1 0-6 0z")
val MiuixIcons.Regular.Check get() = icon("M4 12.5l1.4-1.4 4.1 3.9 9-9 1.4 1.4L9.5 17.8z")
val MiuixIcons.Regular.Info get() = icon("M2 12a10 10 0 1 0 20 0a10 10 0 1 0-20 0zM11 10h2v7h-2zM11 6h2v2h-2z")
