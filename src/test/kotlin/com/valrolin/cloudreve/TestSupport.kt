/*
 * Shared test setup: a rule runs a fresh stub server over a temp folder for each test and resets
 * Koin afterwards, and a base class orders that rule before the compose rule. Helpers resolve Koin
 * objects, sign in, bind the music service and take screenshots of views.
 */
package com.valrolin.cloudreve

import android.app.*
import android.content.*
import android.graphics.*
import android.view.*
import androidx.compose.ui.test.junit4.*
import androidx.media3.session.*
import androidx.test.core.app.*
import cloudreve.stub.*
import com.valrolin.cloudreve.core.domain.repository.*
import com.valrolin.cloudreve.feature.preview.*
import java.io.*
import java.nio.file.*
import kotlinx.coroutines.*
import org.junit.*
import org.junit.rules.*
import org.koin.core.context.*
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

const val EMAIL = "admin@example.com"
const val PASSWORD = "password123"

class StubServerRule(val otp: String? = null) : ExternalResource() {
    lateinit var server: CloudreveStubServer
    lateinit var root: File

    override fun before() {
        root = Files.createTempDirectory("cloudreve-stub").toFile()
        // Port 0 takes any free port; baseUrl reads it back.
        server = CloudreveStubServer(root, EMAIL, PASSWORD, otp).start()
    }

    override fun after() {
        server.stop()
        root.deleteRecursively()
        // Clears the global Koin context so the next test's app can start it again.
        stopKoin()
    }

    /**
     * Null content makes a folder; otherwise the parent folders are made and the bytes written,
     * empty by default.
     */
    fun put(path: String, content: ByteArray? = ByteArray(0)): File =
        File(root, "my/$path").also { if (content == null) it.mkdirs() else { it.parentFile.mkdirs(); it.writeBytes(content) } }
}

abstract class StubServerTest(otp: String? = null) {
    /**
     * Order 0 is the outer rule: the server is up before the compose rule starts and stops after
     * it ends.
     */
    @get:Rule(order = 0)
    val stub = StubServerRule(otp)

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()
}

inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

val context: Context get() = ApplicationProvider.getApplicationContext()

fun string(id: Int, vararg args: Any): String = context.getString(id, *args)

fun StubServerRule.signIn() = runBlocking { koin<CloudreveRepository>().signIn(server.baseUrl, EMAIL, PASSWORD, otp) }

// Robolectric binds no service by itself: bind the player's as Android would.
fun bindMusicService() = Robolectric.buildService(MusicPlaybackService::class.java).create().also {
    val binder = it.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
    shadowOf(context as Application).setComponentNameAndServiceForBindService(ComponentName(context, MusicPlaybackService::class.java), binder)
}

fun View.screenshot(): Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) }
