/*
 * Plays one track from cloud storage for the preview screen. The view model connects a
 * MediaController to MusicPlaybackService's session, fetches a download URL for the track and
 * copies playback state into a StateFlow, polling while the track plays. At construction, artwork
 * with its palette and an .lrc lyrics file are loaded in separate coroutines. Lyrics passed to
 * publishLiveUpdateLyrics drive one ongoing notification, which is reposted only when the current
 * line changes and is cancelled in onCleared. Output selection maps a list entry back to an
 * AudioDeviceInfo and applies it to the service's shared ExoPlayer, which is set only between the
 * service's onCreate and onDestroy.
 */
package com.valrolin.cloudreve.feature.preview

import android.content.*
import android.media.AudioDeviceInfo
import android.media.AudioManager
import androidx.compose.ui.graphics.Color
import androidx.core.app.*
import androidx.core.content.ContextCompat
import androidx.lifecycle.*
import androidx.media3.common.*
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.*
import com.valnomex.accompanist.lyrics.core.model.ISyncedLine
import com.valnomex.accompanist.lyrics.core.model.SyncedLyrics
import com.valnomex.accompanist.lyrics.core.model.karaoke.KaraokeLine
import com.valnomex.accompanist.lyrics.core.model.synced.SyncedLine
import com.valnomex.accompanist.lyrics.core.parser.LrcParser
import com.valrolin.cloudreve.core.common.DispatchersProvider
import com.valrolin.cloudreve.core.common.locale.withSavedLanguage
import com.valrolin.cloudreve.core.domain.model.CloudreveUri
import com.valrolin.cloudreve.core.domain.repository.CloudreveRepository
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import okhttp3.*

private const val SPEAKER_OUTPUT_ID = "speaker"
/**
 * Non-speaker entry ids are this prefix plus getOutputId, for example "headset:device:7";
 * selectOutput rebuilds the same string to find the device.
 */
private const val HEADSET_OUTPUT_ID_PREFIX = "headset:"
private const val LIVE_UPDATE_CHANNEL = "music_live_update"
/**
 * A fixed id means each notify replaces the single lyric notification, and cancel removes it.
 */
private const val LIVE_UPDATE_ID = 4201

internal fun AudioDeviceInfo.getOutputId(): String = "device:$id"

/**
 * Reads names as "Artist - Title.ext": "Foo - Bar.mp3" gives "Bar", a name without " - " gives its
 * whole base name, and a blank result such as from "Foo - .mp3" falls back to the full name.
 */
internal fun MusicPlayerArgs.displayTitle(): String {
    val nameWithoutExtension = name.substringBeforeLast('.')
    return nameWithoutExtension.substringAfter(" - ", nameWithoutExtension).ifBlank { name }
}

/**
 * "Foo - Bar.mp3" gives "Foo"; without " - " the default "" becomes null, as does an artist part
 * of only spaces.
 */
internal fun MusicPlayerArgs.displayArtist(): String? {
    val nameWithoutExtension = name.substringBeforeLast('.')
    return nameWithoutExtension
        .substringBefore(" - ", "")
        .trim()
        .takeIf { it.isNotBlank() }
}

/**
 * Karaoke syllables are joined with no separator; any other line type yields an empty string.
 */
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
 * Bluetooth and generic USB types count here too, so this is the filter for every non-speaker
 * output.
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

data class MusicPlayerArgs(val uri: CloudreveUri, val name: String)

data class MusicAudioOutputDevice(val id: String, val name: String, val type: Int?)

/**
 * Sorts case-insensitively; a null product name sorts as the empty string, so it comes first.
 */
internal val headsetOutputNameComparator = compareBy<AudioDeviceInfo> { it.productName?.toString().orEmpty().lowercase() }

/**
 * lyricsMissing is true only after a failed lyrics load, and durationMs stays 0 until the player
 * knows the length.
 */
data class MusicPlayerUiState(
    val args: MusicPlayerArgs,
    val isPlaying: Boolean = false,
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val artwork: ByteArray? = null,
    val palette: List<Color> = emptyList(),
    val lyrics: SyncedLyrics? = null,
    val lyricsMissing: Boolean = false,
    val showTranslation: Boolean = true,
)

class MusicPlayerViewModel(
    private val context: Context,
    internal val repository: CloudreveRepository,
    internal val authenticatedClient: OkHttpClient,
    private val dispatchers: DispatchersProvider,
    val args: MusicPlayerArgs,
) : ViewModel() {
    internal val _state = MutableStateFlow(MusicPlayerUiState(args))
    val state = _state.asStateFlow()

    data class LyricsLoadResult(val lyrics: SyncedLyrics)

    /**
     * Throws at construction if the AudioManager service is unavailable.
     */
    private val audioManager = context.getSystemService(AudioManager::class.java)!!
    private val notifications = NotificationManagerCompat.from(context)
    private val controllerFuture = MediaController.Builder(context, SessionToken(context, ComponentName(context, MusicPlaybackService::class.java))).buildAsync()
    /**
     * Null until the future completes, so the public controls return null and do nothing before
     * then.
     */
    private var controller: MediaController? = null
    /**
     * Holds at most one polling loop; startPositionUpdates checks it before launching another.
     */
    private var positionJob: Job? = null
    private var liveLyrics: SyncedLyrics? = null
    /**
     * The last line posted, so the same line is not posted twice.
     */
    private var liveLine: ISyncedLine? = null

    init {
        // Runs on the main thread; if get() fails, runCatching swallows it and controller stays
        // null.
        controllerFuture.addListener({ runCatching { onConnected(controllerFuture.get()) } }, ContextCompat.getMainExecutor(context))
        viewModelScope.launch {
            // With no artwork bytes nothing changes; the palette is computed on the default
            // dispatcher.
            val bytes = withContext(dispatchers.io) { loadArtworkBytes(args.uri) } ?: return@launch
            val palette = withContext(dispatchers.default) { extractPalette(bytes) }
            _state.update { it.copy(artwork = bytes, palette = palette) }
        }
        loadLyrics()
    }

    private fun onConnected(controller: MediaController) {
        this.controller = controller
        controller.addListener(object : Player.Listener {
            // Every batch of player events re-syncs the state; while playing, polling starts so
            // the position advances between events.
            override fun onEvents(player: Player, events: Player.Events) {
                if (syncPosition()) startPositionUpdates()
            }
        })
        viewModelScope.launch {
            val metadata = MediaMetadata.Builder().setTitle(args.displayTitle()).setArtist(args.displayArtist()).build()
            // If the URL request fails, no item is set and nothing plays.
            val url = runCatching { repository.getDownloadUrl(args.uri) }.getOrNull() ?: return@launch
            applyPlaybackState(args, controller, MediaItem.Builder().setMediaId(args.uri.value).setUri(url).setMediaMetadata(metadata).build())
        }
    }

    /**
     * Before connection this falls back to the last synced position.
     */
    fun currentPositionMs() = controller?.currentPosition ?: _state.value.positionMs

    fun togglePlayPause() = controller?.run { if (isPlaying) pause() else play() }

    fun seekTo(positionMs: Long) = controller?.seekTo(positionMs.coerceAtLeast(0))

    fun toggleTranslation() = _state.update { it.copy(showTranslation = !it.showTranslation) }

    internal fun startPositionUpdates() {
        // Polls every 500 ms and stops the first time syncPosition returns false (paused or no
        // controller); the isActive check keeps repeated events from starting a second loop.
        if (positionJob?.isActive != true) positionJob = viewModelScope.launch { while (syncPosition()) delay(500) }
    }

    private fun syncPosition(): Boolean {
        val controller = controller ?: return false
        _state.update {
            // An unknown duration is negative (C.TIME_UNSET), so it is clamped to 0.
            it.copy(isPlaying = controller.isPlaying, positionMs = controller.currentPosition, durationMs = controller.duration.coerceAtLeast(0))
        }
        updateLiveLine()
        return controller.isPlaying
    }

    fun loadLyrics() {
        // Clears the missing flag before the retry finishes.
        _state.update { it.copy(lyricsMissing = false) }
        viewModelScope.launch {
            val result = runCatching {
                // The lyrics file sits beside the audio file: "Song.mp3" looks for "Song.lrc" in
                // the same folder; a null parent throws inside runCatching and counts as missing.
                val lrc = args.uri.parent!!.child(args.name.substringBeforeLast('.') + ".lrc")
                val request = Request.Builder().url(repository.getDownloadUrl(lrc)).build()
                // A blocking call on the io dispatcher; a null body throws and counts as a
                // failure.
                val text = withContext(dispatchers.io) { authenticatedClient.newCall(request).execute().use { it.body!!.string() } }
                // The check makes a file that parses to no lines count as a failure.
                LyricsLoadResult(LrcParser.parse(text).also { check(it.lines.isNotEmpty()) })
            }.getOrNull()
            _state.update { it.copy(lyrics = result?.lyrics, lyricsMissing = result == null) }
            if (result != null) publishLoadedLyrics(args, result) else publishNoLyrics(args)
        }
    }

    fun publishLiveUpdateLyrics(uri: CloudreveUri, lyrics: SyncedLyrics?) {
        // Lyrics for any other track are ignored.
        if (uri != args.uri) return
        liveLyrics = lyrics
        // Reset so the next update posts even an unchanged line.
        liveLine = null
        if (lyrics == null) notifications.cancel(LIVE_UPDATE_ID) else updateLiveLine()
    }

    private fun updateLiveLine() {
        val position = _state.value.positionMs
        // Picks the last line in list order whose start is at or before the position: starts 0,
        // 5000 and 9000 at 6200 ms give the 5000 line; before the first start nothing is posted.
        val line = liveLyrics?.lines?.lastOrNull { it.start <= position }
        if (line == null || line == liveLine) return
        liveLine = line
        val name = context.withSavedLanguage().getString(R.string.music_live_update_channel)
        notifications.createNotificationChannel(
            NotificationChannelCompat.Builder(LIVE_UPDATE_CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW).setName(name).build(),
        )
        val notification = NotificationCompat.Builder(context, LIVE_UPDATE_CHANNEL).setSmallIcon(R.drawable.ic_material_music_note_24)
            .setContentTitle(args.displayTitle()).setContentText(line.plainContent().shortenForLiveUpdate())
            .setOngoing(true).build()
        notifications.notify(LIVE_UPDATE_ID, notification)
    }

    internal fun loadOutputDevices(): List<AudioDeviceInfo> =
        audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).filter { it.isHeadsetOutput() }.sortedWith(headsetOutputComparator)

    internal fun buildAudioOutputDevices(): List<MusicAudioOutputDevice> {
        val headsets = loadOutputInfos().map { MusicAudioOutputDevice(HEADSET_OUTPUT_ID_PREFIX + it.getOutputId(), "${it.productName}", it.type) }
        val speaker = context.withSavedLanguage().getString(R.string.music_player_audio_output_speaker)
        // The speaker entry is always first, followed by the headsets.
        return listOf(MusicAudioOutputDevice(SPEAKER_OUTPUT_ID, speaker, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)) + headsets.sortedWith(audioOutputNameComparator)
    }

    fun selectOutput(device: MusicAudioOutputDevice) {
        // The speaker entry matches the first built-in speaker by type; other entries match by
        // rebuilding the prefixed id, and a device that has disconnected gives null.
        val info = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).firstOrNull {
            if (device.id == SPEAKER_OUTPUT_ID) it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER else HEADSET_OUTPUT_ID_PREFIX + it.getOutputId() == device.id
        }
        // Does nothing if the service is not running; a null device clears the preference.
        MusicPlaybackService.player?.setPreferredAudioDevice(info)
    }

    override fun onCleared() {
        // Null lyrics cancel the lyric notification.
        publishLiveUpdateLyrics(args.uri, null)
        MediaController.releaseFuture(controllerFuture)
    }
}

/** About 40 columns; a CJK code point takes two. */
private fun String.shortenForLiveUpdate(): String {
    // The predicate updates width as it goes: with 25 CJK characters the widths run 2, 4 and on,
    // the 21st reaches 42, so 20 are kept and "…" is appended.
    var width = 0
    val points = codePoints().toArray()
    val kept = points.takeWhile { width += if (it.isCjkCodePoint()) 2 else 1; width <= 40 }
    // A string that fits is returned unchanged.
    return if (kept.size == points.size) this else String(kept.toIntArray(), 0, kept.size) + "…"
}

/**
 * Owns the ExoPlayer and the session that the view model's controller connects to.
 */
class MusicPlaybackService : MediaSessionService() {
    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        val audio = AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build()
        // The true flag makes the player handle audio focus, and it pauses when audio becomes
        // noisy, such as when headphones are unplugged.
        val exoPlayer = ExoPlayer.Builder(this).setAudioAttributes(audio, true).setHandleAudioBecomingNoisy(true).build()
        // Published so selectOutput can reach the player without the controller.
        player = exoPlayer
        session = MediaSession.Builder(this, exoPlayer).build()
    }

    /**
     * Every controller gets the same session.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = session

    override fun onDestroy() {
        session?.run {
            // This player is the session's player, the ExoPlayer created in onCreate.
            player.release()
            release()
        }
        // Cleared so selectOutput does nothing after the service is destroyed.
        player = null
        super.onDestroy()
    }

    companion object {
        internal var player: ExoPlayer? = null
    }
}
