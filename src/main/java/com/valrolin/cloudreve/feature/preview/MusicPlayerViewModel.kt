package com.valrolin.cloudreve.feature.preview

import android.content.Context
import android.media.AudioDeviceInfo
import androidx.lifecycle.ViewModel
import com.valnomex.accompanist.lyrics.core.model.SyncedLyrics
import com.valrolin.cloudreve.core.common.DispatchersProvider
import com.valrolin.cloudreve.core.domain.model.CloudreveUri
import com.valrolin.cloudreve.core.domain.repository.CloudreveRepository
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.OkHttpClient
import com.valnomex.accompanist.lyrics.core.model.ISyncedLine
import com.valnomex.accompanist.lyrics.core.model.karaoke.KaraokeLine
import com.valnomex.accompanist.lyrics.core.model.synced.SyncedLine

private const val SPEAKER_OUTPUT_ID = "speaker"
private const val HEADSET_OUTPUT_ID_PREFIX = "headset:"

internal fun AudioDeviceInfo.getOutputId(): String = "device:$id"

/**
 * "Artist - Song.mp3" gives "Song"; without " - " the whole name minus extension is used, and a
 * blank result falls back to the full name.
 */
internal fun MusicPlayerArgs.displayTitle(): String {
    val nameWithoutExtension = name.substringBeforeLast('.')
    return nameWithoutExtension.substringAfter(" - ", nameWithoutExtension).ifBlank { name }
}

/**
 * "Artist - Song.mp3" gives "Artist"; null when there is no " - " or the part before it is blank.
 */
internal fun MusicPlayerArgs.displayArtist(): String? {
    val nameWithoutExtension = name.substringBeforeLast('.')
    return nameWithoutExtension
        .substringBefore(" - ", "")
        .trim()
        .takeIf { it.isNotBlank() }
}

internal fun ISyncedLine.plainContent(): String = when (this) {
    is SyncedLine -> content
    is KaraokeLine -> syllables.joinToString(separator = "") { it.content }
    else -> ""
}

// True for code points written in Chinese, Japanese or Korean scripts.
internal fun Int.isCjkCodePoint(): Boolean = when (Character.UnicodeScript.of(this)) {
    Character.UnicodeScript.HAN,
    Character.UnicodeScript.HIRAGANA,
    Character.UnicodeScript.KATAKANA,
    Character.UnicodeScript.HANGUL,
    Character.UnicodeScript.BOPOMOFO -> true
    else -> false
}

/**
 * A null type is never Bluetooth.
 */
internal fun isBluetoothOutput(type: Int?): Boolean = type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
    type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
    type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
    type == AudioDeviceInfo.TYPE_BLE_SPEAKER

/**
 * Bluetooth and USB device outputs count as headsets too, not only wired ones.
 */
internal fun AudioDeviceInfo.isHeadsetOutput(): Boolean = when (type) {
    AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
    AudioDeviceInfo.TYPE_WIRED_HEADSET,
    AudioDeviceInfo.TYPE_USB_HEADSET,
    AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
    AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
    AudioDeviceInfo.TYPE_BLE_HEADSET,
    AudioDeviceInfo.TYPE_BLE_SPEAKER,
    AudioDeviceInfo.TYPE_USB_DEVICE -> true
    else -> false
}

private const val MUSIC_ISSUE = "Music player with synced lyrics and audio outputs (J14)"

data class MusicPlayerArgs(val uri: CloudreveUri, val name: String)

data class MusicAudioOutputDevice(val id: String, val name: String, val type: Int?)

internal val headsetOutputNameComparator = Comparator<AudioDeviceInfo> { _, _ -> TODO(MUSIC_ISSUE) }

class MusicPlayerViewModel(
    context: Context,
    internal val repository: CloudreveRepository,
    internal val authenticatedClient: OkHttpClient,
    dispatchers: DispatchersProvider,
    args: MusicPlayerArgs,
) : ViewModel() {
    data class State(val args: MusicPlayerArgs)

    data class LyricsLoadResult(val lyrics: SyncedLyrics)

    internal val _state = MutableStateFlow(State(args))

    internal fun startPositionUpdates(): Unit = TODO(MUSIC_ISSUE)

    internal fun buildAudioOutputDevices(): List<MusicAudioOutputDevice> = TODO(MUSIC_ISSUE)

    internal fun loadOutputDevices(): List<AudioDeviceInfo> = TODO(MUSIC_ISSUE)

    internal fun publishLiveUpdateLyrics(uri: CloudreveUri, lyrics: SyncedLyrics?): Unit = TODO(MUSIC_ISSUE)
}
