package com.valrolin.cloudreve.feature.preview

import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.*
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import androidx.compose.ui.graphics.Color
import androidx.core.app.*
import androidx.core.content.ContextCompat
import androidx.lifecycle.*
import androidx.media3.common.*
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
import okhttp3.OkHttpClient
import okhttp3.Request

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

data class MusicPlayerArgs(val uri: CloudreveUri, val name: String)

data class MusicAudioOutputDevice(val id: String, val name: String, val type: Int?)

internal val headsetOutputNameComparator = compareBy<AudioDeviceInfo> { it.productName?.toString().orEmpty().lowercase() }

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
    val outputDevices: List<MusicAudioOutputDevice> = emptyList(),
    val selectedOutputId: String = SPEAKER_OUTPUT_ID,
    val error: String? = null,
)

/** Drives MusicPlaybackService through a MediaController; loads artwork, the sibling .lrc and the outputs. */
class MusicPlayerViewModel(
    private val context: Context,
    internal val repository: CloudreveRepository,
    internal val authenticatedClient: OkHttpClient,
    private val dispatchers: DispatchersProvider,
    val args: MusicPlayerArgs,
) : ViewModel() {
    internal val _state = MutableStateFlow(MusicPlayerUiState(args))
    val state: StateFlow<MusicPlayerUiState> = _state.asStateFlow()

    data class LyricsLoadResult(val lyrics: SyncedLyrics)

    private val audioManager = context.getSystemService(AudioManager::class.java)!!
    private val notifications = NotificationManagerCompat.from(context)
    private val controllerFuture =
        MediaController.Builder(context, SessionToken(context, ComponentName(context, MusicPlaybackService::class.java))).buildAsync()
    private var controller: MediaController? = null
    private var positionJob: Job? = null
    private var liveLyrics: SyncedLyrics? = null
    private var liveLine: ISyncedLine? = null

    init {
        controllerFuture.addListener(
            { runCatching { controllerFuture.get() }.onSuccess(::onConnected).onFailure(::fail) },
            ContextCompat.getMainExecutor(context),
        )
        viewModelScope.launch {
            val bytes = withContext(dispatchers.io) { loadArtworkBytes(args.uri) } ?: return@launch
            val palette = withContext(dispatchers.default) { extractPalette(bytes) }
            _state.update { it.copy(artwork = bytes, palette = palette) }
        }
        loadLyrics()
    }

    private fun onConnected(controller: MediaController) {
        this.controller = controller
        controller.addListener(object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) {
                syncPosition()
                if (player.isPlaying) startPositionUpdates()
            }

            override fun onPlayerError(error: PlaybackException) = fail(error)
        })
        viewModelScope.launch {
            runCatching { repository.getDownloadUrl(args.uri) }.onFailure(::fail).onSuccess { url ->
                val metadata = MediaMetadata.Builder().setTitle(args.displayTitle()).setArtist(args.displayArtist()).build()
                applyPlaybackState(args, controller, MediaItem.Builder().setMediaId(args.uri.value).setUri(url).setMediaMetadata(metadata).build())
                syncPosition()
            }
        }
    }

    private fun fail(error: Throwable) = _state.update { it.copy(error = error.message ?: error.toString()) }

    /** Finer than the state's 500 ms steps, for the lyrics view. */
    fun currentPositionMs(): Long = controller?.currentPosition ?: _state.value.positionMs

    fun togglePlayPause() {
        controller?.let { if (it.isPlaying) it.pause() else it.play() }
    }

    fun seekBack() = seekTo((currentPositionMs() - SEEK_STEP_MS).coerceAtLeast(0))

    fun seekForward() = seekTo(currentPositionMs() + SEEK_STEP_MS)

    fun seekTo(positionMs: Long) {
        controller?.seekTo(positionMs)
        syncPosition()
    }

    fun toggleTranslation() = _state.update { it.copy(showTranslation = !it.showTranslation) }

    internal fun startPositionUpdates() {
        if (positionJob?.isActive == true) return
        positionJob = viewModelScope.launch {
            while (syncPosition()) delay(500)
        }
    }

    /** Copies the controller's state; true while playing. */
    private fun syncPosition(): Boolean {
        val controller = controller ?: return false
        _state.update {
            it.copy(
                isPlaying = controller.isPlaying,
                positionMs = controller.currentPosition,
                durationMs = controller.duration.takeIf { d -> d != C.TIME_UNSET } ?: 0,
            )
        }
        updateLiveLine()
        return controller.isPlaying
    }

    fun loadLyrics() {
        _state.update { it.copy(lyricsMissing = false) }
        viewModelScope.launch {
            val result = runCatching { fetchLyrics(args) }.getOrNull()
            _state.update { it.copy(lyrics = result?.lyrics, lyricsMissing = result == null) }
            if (result != null) publishLoadedLyrics(args, result) else publishNoLyrics(args)
        }
    }

    /** The .lrc with the same base name in the same folder; null when absent or without timed lines. */
    private suspend fun fetchLyrics(snapshot: MusicPlayerArgs): LyricsLoadResult? {
        val lrc = snapshot.uri.parent?.child(snapshot.name.substringBeforeLast('.') + ".lrc") ?: return null
        val url = repository.getDownloadUrl(lrc)
        val text = withContext(dispatchers.io) {
            authenticatedClient.newCall(Request.Builder().url(url).build()).execute().use { if (it.isSuccessful) it.body?.string() else null }
        } ?: return null
        return LrcParser.parse(text).takeIf { it.lines.isNotEmpty() }?.let(::LyricsLoadResult)
    }

    /** Keeps the live-update notification on the current line; null lyrics cancel it. */
    fun publishLiveUpdateLyrics(uri: CloudreveUri, lyrics: SyncedLyrics?) {
        if (uri != args.uri) return
        liveLyrics = lyrics
        liveLine = null
        if (lyrics == null) notifications.cancel(LIVE_UPDATE_ID) else updateLiveLine()
    }

    private fun updateLiveLine() {
        val position = _state.value.positionMs
        val line = liveLyrics?.lines?.lastOrNull { it.start <= position }
        if (line == null || line == liveLine) return
        liveLine = line
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(context, POST_NOTIFICATIONS) != PERMISSION_GRANTED) return
        val localized = context.withSavedLanguage()
        notifications.createNotificationChannel(
            NotificationChannelCompat.Builder(LIVE_UPDATE_CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(localized.getString(R.string.music_live_update_channel))
                .setDescription(localized.getString(R.string.music_live_update_channel_description)).build(),
        )
        val notification = NotificationCompat.Builder(context, LIVE_UPDATE_CHANNEL)
            .setSmallIcon(R.drawable.ic_material_music_note_24)
            .setContentTitle(localized.getString(R.string.music_live_update_playing, args.displayTitle()))
            .setContentText(line.plainContent().shortenForLiveUpdate())
            .setOngoing(true).setSilent(true).build()
        runCatching { notifications.notify(LIVE_UPDATE_ID, notification) }
    }

    internal fun loadOutputDevices(): List<AudioDeviceInfo> =
        audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).filter { it.isHeadsetOutput() }.sortedWith(headsetOutputComparator)

    /** The speaker first, then the headsets by name. */
    internal fun buildAudioOutputDevices(): List<MusicAudioOutputDevice> {
        val localized = context.withSavedLanguage()
        val headsets = loadOutputInfos().map {
            val name = it.productName?.toString().orEmpty().ifBlank { localized.getString(R.string.music_player_audio_output_headset) }
            MusicAudioOutputDevice(HEADSET_OUTPUT_ID_PREFIX + it.getOutputId(), name, it.type)
        }
        val speaker = localized.getString(R.string.music_player_audio_output_speaker)
        return listOf(MusicAudioOutputDevice(SPEAKER_OUTPUT_ID, speaker, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)) +
            headsets.sortedWith(audioOutputNameComparator)
    }

    fun refreshOutputDevices() = _state.update { it.copy(outputDevices = loadDevices()) }

    /** Routes the player to the built-in speaker or to a headset that is still connected. */
    fun selectOutput(device: MusicAudioOutputDevice) {
        val speaker = device.id == SPEAKER_OUTPUT_ID
        val info = if (speaker) {
            audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
        } else {
            loadOutputInfos().firstOrNull { HEADSET_OUTPUT_ID_PREFIX + it.getOutputId() == device.id }
        }
        val player = MusicPlaybackService.player
        if (player == null || (info == null && !speaker)) {
            _state.update { it.copy(error = context.withSavedLanguage().getString(R.string.music_player_audio_output_failed)) }
        } else {
            player.setPreferredAudioDevice(info)
            _state.update { it.copy(selectedOutputId = device.id, error = null) }
        }
    }

    override fun onCleared() {
        positionJob?.cancel()
        publishLiveUpdateLyrics(args.uri, null)
        MediaController.releaseFuture(controllerFuture)
    }

    private companion object {
        const val SEEK_STEP_MS = 10_000L
        const val LIVE_UPDATE_CHANNEL = "music_live_update"
        const val LIVE_UPDATE_ID = 4201
    }
}

/** About 20 CJK code points or 40 other characters: a CJK code point counts twice. */
private fun String.shortenForLiveUpdate(): String {
    var width = 0
    val points = codePoints().toArray()
    val kept = points.takeWhile { width += if (it.isCjkCodePoint()) 2 else 1; width <= 40 }
    return if (kept.size == points.size) this else String(kept.toIntArray(), 0, kept.size) + "…"
}
