/*
 * Tests the music player: one test plays a generated one-second WAV with .lrc lyrics through the
 * bound playback service and player screen; the other checks parsed lyric timings, translations
 * and focus, and the view model's audio output list.
 */
package com.valrolin.cloudreve

import android.app.*
import android.media.*
import android.media.AudioDeviceInfo.*
import androidx.compose.ui.test.*
import androidx.test.core.app.*
import androidx.test.ext.junit.runners.*
import com.valnomex.accompanist.lyrics.core.model.karaoke.*
import com.valnomex.accompanist.lyrics.core.parser.*
import com.valnomex.accompanist.lyrics.ui.composable.lyrics.*
import com.valrolin.cloudreve.core.domain.model.*
import com.valrolin.cloudreve.feature.preview.*
import com.valrolin.cloudreve.ui.*
import java.nio.*
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.runner.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers.*

@RunWith(AndroidJUnit4::class)
class MusicTest : StubServerTest() {
    private val song = CloudreveUri.Root.child("A - Song.mp3")

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun playsWithLyrics() {
        val service = bindMusicService()
        // A 44-byte RIFF/WAVE header plus 16,000 zero sample bytes; at its byte rate of 16,000 per
        // second that is one second of silence, hence 0:01 / 0:01 below.
        val wav = ByteBuffer.allocate(16_044).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(16_036)
            .put("WAVEfmt ".toByteArray()).putInt(16).putInt(65537).putInt(8000).putInt(16000).putInt(1048578)
            .put("data".toByteArray()).putInt(16_000)
        stub.put(song.name, wav.array())
        // The second line at the same time becomes the first line's translation.
        stub.put("A - Song.lrc", "[00:00.00]Line\n[00:00.00]Translated".toByteArray())
        stub.signIn()
        context.startMusicPlayerActivity(FileNode(song, song.name, FileType.Audio, 0, null, 0))
        // Robolectric only records the started intent, so the recorded intent is launched by hand.
        val player = ActivityScenario.launch<MusicPlayerActivity>(shadowOf(context as Application).nextStartedActivity)
        for (text in listOf("Song", "A", "Line", "Translated", "0:01 / 0:01")) {
            compose.waitUntil(30_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        }
        val y = compose.onNodeWithText("Line", useUnmergedTree = true).fetchSemanticsNode().boundsInWindow.center.y.toInt()
        // Native graphics mode draws real pixels, so more than one colour along the row through
        // the lyric's centre shows the text was drawn.
        player.onActivity { assertTrue(it.window.decorView.screenshot().run { (0..<width).map { x -> getPixel(x, y) } }.toSet().size > 1) }
        service.destroy()
    }

    @Test
    fun lyricsFocusAndOutputRules() {
        val lyrics = LrcParser.parse("[00:01.00]<00:01.00>Hel<00:01.50>lo\n[00:01.00]Hallo\n[00:20.00]\n[00:30.00][00:40.00]Late")
        // The empty 20 s line only ends the first line; two stamps give two lines, and the last
        // ends 5,000 ms after its start.
        assertEquals(listOf(1000 to 20_000, 30_000 to 40_000, 40_000 to 45_000), lyrics.lines.map { it.start to it.end })
        val first = lyrics.lines[0] as KaraokeLine
        assertEquals(listOf("Hel" to 1500, "lo" to 20_000), first.syllables.map { it.content to it.end })
        assertEquals("Hallo", first.translation)
        assertEquals(
            listOf(FocusState(listOf(), null, true, 0), FocusState(listOf(0), null, false, 0), FocusState(listOf(), 1, false, 1)),
            listOf(0, 12_000, 25_000).map { lyrics.focusAt(it) },
        )
        val outputs = listOf(TYPE_BUILTIN_SPEAKER, TYPE_USB_HEADSET, TYPE_WIRED_HEADSET, TYPE_BLUETOOTH_A2DP).map { type ->
            AudioDeviceInfoBuilder.newBuilder().setType(type).build().also {
                // Reflection gives each device its type constant as its id: 8 for Bluetooth, 22
                // for USB, 3 for wired.
                setField(getField(it, "mPort"), "mName", if (type == TYPE_WIRED_HEADSET) "zed" else "buds")
                setField(getField<Any>(getField(it, "mPort"), "mHandle"), "mId", type)
            }
        }
        shadowOf(context.getSystemService(AudioManager::class.java)).setOutputDevices(outputs)
        val viewModel = MusicPlayerViewModel(context, koin(), koin(), koin(), MusicPlayerArgs(song, song.name))
        // The speaker comes first, then the rest by name; Bluetooth (8) comes before USB (22) even
        // though it was added later.
        assertEquals(
            listOf("speaker" to "Speaker", "headset:device:8" to "buds", "headset:device:22" to "buds", "headset:device:3" to "zed"),
            viewModel.buildAudioOutputDevices().map { it.id to it.name },
        )
    }
}
