package com.valrolin.cloudreve

import android.app.Application
import android.content.*
import android.media.AudioDeviceInfo.*
import android.media.AudioManager
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.media3.session.MediaSessionService.SERVICE_INTERFACE
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.valnomex.accompanist.lyrics.core.model.karaoke.KaraokeLine
import com.valnomex.accompanist.lyrics.core.parser.LrcParser
import com.valnomex.accompanist.lyrics.ui.composable.lyrics.*
import com.valrolin.cloudreve.core.domain.model.*
import com.valrolin.cloudreve.feature.preview.*
import com.valrolin.cloudreve.ui.*
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildService
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.util.ReflectionHelpers.*
import java.nio.*

@RunWith(AndroidJUnit4::class)
class MusicTest {
    private val stub = StubServerRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    private val app get() = shadowOf(context as Application)
    private val song = CloudreveUri.Root.child("Music").child("Artist - Song.mp3")

    @Test
    fun playsWithLyrics() {
        val service = buildService(MusicPlaybackService::class.java).create()
        app.setComponentNameAndServiceForBindService(
            ComponentName(context, MusicPlaybackService::class.java), service.get().onBind(Intent(SERVICE_INTERFACE)),
        )
        val wav = ByteBuffer.allocate(160_044).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(160_036)
            .put("WAVEfmt ".toByteArray()).putInt(16).putInt(65537).putInt(8000).putInt(16000).putInt(1048578)
            .put("data".toByteArray()).putInt(160_000)
        stub.put("Music/Artist - Song.mp3", wav.array())
        stub.put("Music/Artist - Song.lrc", "[00:00.00]First line\n[00:00.00]Translated\n".toByteArray())
        stub.signIn()
        context.startMusicPlayerActivity(FileNode(song, song.name, FileType.Audio, 160_044, null, 0))
        ActivityScenario.launch<MusicPlayerActivity>(app.nextStartedActivity)
        for (text in listOf("Song", "Artist", "First line", "Translated", "0:10 / 0:10")) {
            compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, true)).fetchSemanticsNodes().isNotEmpty() }
        }
        service.destroy()
    }

    @Test
    fun lyricsFocusAndOutputRules() {
        val lyrics = LrcParser.parse("[ti:x]\n[00:01.00][00:10.50]<00:01.00>Hel<00:01.50>lo\n[00:01.00]Hallo\n[00:20.00]\n[00:30.00]Late")
        val first = lyrics.lines[0] as KaraokeLine
        assertEquals(listOf(1000 to 10_500, 10_500 to 20_000, 30_000 to 35_000), lyrics.lines.map { it.start to it.end })
        assertEquals(listOf("Hel" to 1500, "lo" to 10_500), first.syllables.map { it.content to it.end })
        assertEquals("Hallo", first.translation)
        assertEquals(
            listOf(FocusState(listOf(), null, true, 0), FocusState(listOf(1), null, false, 1), FocusState(listOf(), 2, false, 2)),
            listOf(0, 12_000, 25_000).map { lyrics.focusAt(it) },
        )

        val types = listOf(TYPE_BUILTIN_SPEAKER, TYPE_WIRED_HEADSET, TYPE_BLUETOOTH_A2DP, TYPE_USB_HEADSET)
        val outputs = types.zip(listOf("phone", "zed", "Buds", "buds")) { type, name ->
            AudioDeviceInfoBuilder.newBuilder().setType(type).build().also {
                val port = getField<Any>(it, "mPort")
                setField(port, "mName", name)
                setField(getField(port, "mHandle"), "mId", type)
            }
        }
        shadowOf(context.getSystemService(AudioManager::class.java)).setOutputDevices(outputs)
        val viewModel = MusicPlayerViewModel(context, koin(), koin(), koin(), MusicPlayerArgs(song, song.name))
        assertEquals(
            listOf("speaker" to "Speaker", "headset:device:8" to "Buds", "headset:device:22" to "buds", "headset:device:3" to "zed"),
            viewModel.buildAudioOutputDevices().map { it.id to it.name },
        )
    }
}
