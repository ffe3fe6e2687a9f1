/*
 * Drives the real app under Robolectric from system properties and dumps what ends up on screen.
 * It binds the music service, swaps in an image loader that decodes with BitmapFactory, and starts
 * MainActivity. If a server property is set, it signs in with the email, password and otp
 * properties. It then taps each comma-separated label in the clicks property in turn and lets the
 * UI settle. Last, it prints the visible text of the current activity, saves a PNG screenshot to
 * the working directory, and stops Koin.
 */
package com.valrolin.cloudreve

import android.app.*
import android.graphics.*
import android.view.*
import androidx.compose.ui.platform.*
import androidx.compose.ui.semantics.*
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.*
import androidx.test.core.app.*
import androidx.test.ext.junit.runners.*
import coil3.SingletonImageLoader
import coil3.imageDecoderEnabled
import com.valrolin.cloudreve.core.domain.repository.*
import java.io.*
import kotlinx.coroutines.*
import org.junit.*
import org.junit.runner.*
import org.koin.core.context.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var activity: Activity

    // Robolectric only records startActivity calls. This pops the next recorded intent, launches
    // it for real, and makes that activity the one later inspected.
    private fun follow() = shadowOf(context as Application).nextStartedActivity?.let { intent ->
        ActivityScenario.launch<Activity>(intent).onActivity { activity = it }
    }

    private fun tap(text: String) {
        val target = (hasText(text) or hasContentDescription(text)) and hasClickAction()
        // Polls for up to 30 seconds. follow runs on each poll, so an activity started by the
        // previous tap is launched before its nodes are searched. The match may be by text or by
        // content description, but it must be clickable, and the last match is the one clicked.
        compose.waitUntil(30_000) { follow(); compose.onAllNodes(target).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(target).onLast().performClick()
    }

    // Depth-first search of the view tree for the first view that is a Compose test root, which is
    // where the semantics tree can be read.
    private fun View.composeRoot(): ViewRootForTest? =
        this as? ViewRootForTest ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).composeRoot() } }

    @Test
    fun run() {
        bindMusicService()
        // Robolectric's ImageDecoder aborts off the main thread (wrong JNIEnv): decode with BitmapFactory.
        SingletonImageLoader.setUnsafe { (context as CloudreveApplication).newImageLoader(it).newBuilder().imageDecoderEnabled(false).build() }
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        // Sign-in is optional and blocks the test thread until the repository call returns.
        System.getProperty("server")?.let { server ->
            runBlocking {
                koin<CloudreveRepository>().signIn(server, System.getProperty("email"), System.getProperty("password"), System.getProperty("otp"))
            }
        }
        System.getProperty("clicks")?.split(',')?.forEach(::tap)
        // Lets the UI settle for about three seconds: 30 rounds of a 100 ms sleep, a Compose idle
        // and a check for newly started activities.
        repeat(30) { Thread.sleep(100); compose.waitForIdle(); follow() }
        val lines = mutableListOf<String>()
        // Walks the unmerged tree so text in every child node is collected. Editable field
        // contents are wrapped in brackets to tell them apart from labels.
        fun collect(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { lines += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { lines += "[${it.text}]" }
            node.children.forEach(::collect)
        }
        val view = activity.window.decorView
        view.composeRoot()?.let { collect(it.semanticsOwner.unmergedRootSemanticsNode) }
        println(lines.joinToString("\n", "---- ${activity.javaClass.simpleName} ----\n", "\n----------------"))
        // The screenshot is of the activity's decor view, not just the Compose root.
        File("app-screen.png").outputStream().use { view.screenshot().compress(Bitmap.CompressFormat.PNG, 100, it) }
        stopKoin()
    }
}
