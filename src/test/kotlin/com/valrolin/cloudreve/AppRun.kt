package com.valrolin.cloudreve

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.valrolin.cloudreve.core.domain.repository.CloudreveRepository
import com.valrolin.cloudreve.core.ui.CloudreveDestination
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's run command: starts CloudreveApplication and MainActivity under Robolectric, signs in
 * when -Dserver is given, opens -Dtab, prints the text on screen and writes app-screen.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        System.getProperty("server")?.let { server ->
            runBlocking {
                koin<CloudreveRepository>().signIn(server, System.getProperty("email"), System.getProperty("password"), System.getProperty("otp"))
            }
        }
        System.getProperty("tab")?.let { tab ->
            compose.waitForIdle()
            compose.onNodeWithText(string(CloudreveDestination.valueOf(tab).titleRes)).performClick()
        }
        Thread.sleep(3000)
        compose.waitForIdle()
        val lines = mutableListOf<String>()
        fun collect(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { lines += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { lines += "[${it.text}]" }
            node.children.forEach(::collect)
        }
        collect(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println(lines.joinToString("\n", "---- screen ----\n", "\n----------------"))
        compose.activityRule.scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("app-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        stopKoin()
    }
}
