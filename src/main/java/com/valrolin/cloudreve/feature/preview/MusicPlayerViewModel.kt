package com.valrolin.cloudreve.feature.preview

import android.media.AudioDeviceInfo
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
