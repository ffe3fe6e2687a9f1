// Stand-in for the Miuix UI library (not served by any registry): its icons as plain shapes.
package top.yukonga.miuix.kmp.icon.extended

import androidx.compose.ui.graphics.*
import androidx.compose.ui.graphics.vector.*
import androidx.compose.ui.unit.*
import top.yukonga.miuix.kmp.icon.*

private fun icon(path: String) = ImageVector.Builder("", 24.dp, 24.dp, 24f, 24f)
    .addPath(PathParser().parsePathString(path).toNodes(), fill = SolidColor(Color.Black)).build()

val MiuixIcons.Regular.Add by lazy { icon("M11 4h2v16h-2zM4 11h16v2H4z") }
val MiuixIcons.Regular.Back by lazy { icon("M16 4v16L6 12z") }
val MiuixIcons.Regular.Close by lazy { icon("M5 6l1-1 13 13-1 1zM5 18L18 5l1 1L6 19z") }
val MiuixIcons.Regular.More by lazy { icon("M4 10h4v4H4zm6 0h4v4h-4zm6 0h4v4h-4z") }
val MiuixIcons.Regular.Update by lazy { icon("M12 3l6 7H6zM6 14h12l-6 7z") }
val MiuixIcons.Regular.Share by lazy { icon("M12 3l6 7h-4v6h-4v-6H6zM4 18h16v3H4z") }
val MiuixIcons.Regular.Search by lazy { icon("M4 10a6 6 0 1 0 12 0a6 6 0 1 0-12 0zm11 5l1-1 5 5-1 1z") }
val MiuixIcons.Regular.Edit by lazy { icon("M4 20v-4L16 4l4 4L8 20z") }
val MiuixIcons.Regular.Undo by lazy { icon("M3 10l6-5v3h9v4H9v3z") }
val MiuixIcons.Regular.Redo by lazy { icon("M21 10l-6-5v3H6v4h9v3z") }
val MiuixIcons.Regular.Play by lazy { icon("M8 5v14l11-7z") }
val MiuixIcons.Regular.Pause by lazy { icon("M6 5h4v14H6zm8 0h4v14h-4z") }
val MiuixIcons.Regular.Folder by lazy { icon("M2 5h8l2 2h10v13H2z") }
val MiuixIcons.Regular.File by lazy { icon("M5 2h10l5 5v15H5z") }
val MiuixIcons.Regular.Image by lazy { icon("M2 19l6-9 4 6 3-3 7 6z") }
val MiuixIcons.Regular.Music by lazy { icon("M9 4h11v3h-8v10a3 3 0 1 1-3-3z") }
val MiuixIcons.Regular.Settings by lazy { icon("M12 2l9 5v10l-9 5-9-5V7z") }
val MiuixIcons.Regular.Check by lazy { icon("M4 12l2-2 4 4 8-8 2 2-10 10z") }
val MiuixIcons.Regular.Info by lazy { icon("M11 4h2v2h-2zm0 5h2v11h-2z") }
