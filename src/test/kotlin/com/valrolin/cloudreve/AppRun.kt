package com.valrolin.cloudreve

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.valrolin.cloudreve.core.domain.repository.CloudreveRepository
import com.valrolin.cloudreve.core.ui.CloudreveDestination
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's run command: starts CloudreveApplication and MainActivity under Robolectric, signs in when
 * -Dserver is given, opens -Dtab, taps each text of -Dclicks (comma-separated; an activity it starts is
 * followed), then prints the text on screen and writes app-screen.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var activity: Activity

    private fun tap(text: String) {
        val target = hasText(text) and hasClickAction()
        compose.waitUntil(10_000) { compose.onAllNodes(target).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(target).onLast().performClick()
        compose.waitForIdle()
        shadowOf(context as android.app.Application).nextStartedActivity?.let { intent ->
            ActivityScenario.launch<Activity>(intent).onActivity { activity = it }
        }
    }

    private fun View.composeRoot(): ViewRootForTest? =
        this as? ViewRootForTest ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).composeRoot() } }

    @Test
    fun run() {
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        System.getProperty("server")?.let { server ->
            runBlocking {
                koin<CloudreveRepository>().signIn(server, System.getProperty("email"), System.getProperty("password"), System.getProperty("otp"))
            }
        }
        System.getProperty("tab")?.let { tap(string(CloudreveDestination.valueOf(it).titleRes)) }
        System.getProperty("clicks")?.split(',')?.forEach(::tap)
        Thread.sleep(3000)
        compose.waitForIdle()
        val lines = mutableListOf<String>()
        fun collect(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { lines += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { lines += "[${it.text}]" }
            node.children.forEach(::collect)
        }
        val view = activity.window.decorView
        view.composeRoot()?.let { collect(it.semanticsOwner.unmergedRootSemanticsNode) }
        println(lines.joinToString("\n", "---- ${activity.javaClass.simpleName} ----\n", "\n----------------"))
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("app-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        stopKoin()
    }
}
