/*
 * Plays one audio file from the cloud and shows its artwork, title, artist, synced lyrics,
 * transport controls and an audio output picker. The activity reads the URI and name from the
 * intent and gives them to a Koin MusicPlayerViewModel. That view model's state flow drives the
 * screen, and its methods handle seeking, play and pause, lyrics and output selection. Picking a
 * Bluetooth output on newer Android first asks for the connect permission and remembers the device
 * until the answer comes back.
 */
package com.valrolin.cloudreve.ui

import android.Manifest.permission.*
import android.content.*
import android.os.*
import androidx.activity.compose.*
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.graphics.*
import androidx.compose.ui.graphics.vector.*
import androidx.compose.ui.layout.*
import androidx.compose.ui.res.*
import androidx.compose.ui.unit.*
import androidx.compose.ui.window.*
import androidx.lifecycle.compose.*
import coil3.compose.*
import com.valnomex.accompanist.lyrics.ui.composable.lyrics.*
import com.valrolin.cloudreve.R
import com.valrolin.cloudreve.core.domain.model.*
import com.valrolin.cloudreve.core.ui.*
import com.valrolin.cloudreve.feature.preview.*
import org.koin.compose.viewmodel.*
import org.koin.core.parameter.*
import top.yukonga.miuix.kmp.basic.*
import top.yukonga.miuix.kmp.icon.*
import top.yukonga.miuix.kmp.icon.extended.*
import top.yukonga.miuix.kmp.theme.*

class MusicPlayerActivity : CloudreveActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing extras become empty strings rather than null.
        val args = MusicPlayerArgs(CloudreveUri(intent.getStringExtra("uri").orEmpty()), intent.getStringExtra("name").orEmpty())
        setContent {
            // Parameters are given once, when Koin first creates the view model.
            val viewModel = koinViewModel<MusicPlayerViewModel> { parametersOf(args) }
            MiuixCloudreveTheme { MusicPlayerScreen(viewModel, ::finish) }
        }
    }
}

fun Context.startMusicPlayerActivity(file: FileNode) = startActivityFromAnyContext(
    Intent(this, MusicPlayerActivity::class.java).putExtra("uri", file.uri.value).putExtra("name", file.name),
)

@Composable
private fun MusicPlayerScreen(viewModel: MusicPlayerViewModel, onBack: () -> Unit) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    var showOutputs by remember { mutableStateOf(false) }
    // Holds the chosen device across the permission round trip. It is set before the request
    // starts, so the result callback can select it.
    var pending by remember { mutableStateOf<MusicAudioOutputDevice?>(null) }
    // If the permission is denied, nothing is selected and the current output stays.
    val permission = rememberLauncherForActivityResult(RequestPermission()) { granted ->
        if (granted) pending?.let(viewModel::selectOutput)
    }
    // Each artwork colour is blended 40% toward black, so the white controls stay readable on it.
    val palette = state.palette.map { lerp(it, Color.Black, 0.4f) }
    // A vertical gradient needs at least two colours. With zero or one the theme background is
    // used.
    val background = if (palette.size > 1) Brush.verticalGradient(palette) else SolidColor(MiuixTheme.colorScheme.background)
    // The tint is white whenever any palette colour exists, otherwise the theme's foreground
    // colour.
    val tint = if (palette.isEmpty()) MiuixTheme.colorScheme.onBackground else Color.White
    @Composable
    fun button(icon: ImageVector, label: Int, onClick: () -> Unit) = IconButton(onClick) { Icon(icon, stringResource(label), tint = tint) }
    Column(Modifier.fillMaxSize().background(background).systemBarsPadding().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            button(MiuixIcons.Regular.Back, R.string.common_back, onBack)
            Spacer(Modifier.weight(1f))
            Checkbox(state.showTranslation, { viewModel.toggleTranslation() })
            Text(stringResource(R.string.music_player_translation), Modifier.padding(start = 8.dp), tint)
            TextButton(stringResource(R.string.music_player_audio_output), { showOutputs = true })
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            val artwork = Modifier.padding(end = 16.dp).size(96.dp)
            if (state.artwork != null) {
                AsyncImage(state.artwork, null, artwork, contentScale = ContentScale.Crop)
            } else {
                Icon(ImageVector.vectorResource(R.drawable.ic_material_music_note_24), null, artwork, tint)
            }
            Column {
                Text(state.args.displayTitle(), color = tint, style = MiuixTheme.textStyles.title2)
                Text(state.args.displayArtist() ?: stringResource(R.string.music_player_unknown_artist), color = tint)
            }
        }
        Column(Modifier.weight(1f), Arrangement.Center) {
            state.lyrics?.let {
                // The view gets currentPositionMs as a function so it can read the playback
                // position itself while highlighting. Tapping a line seeks to that line's start
                // time.
                KaraokeLyricsView(
                    rememberLazyListState(), it, viewModel::currentPositionMs, { line -> viewModel.seekTo(line.start.toLong()) },
                    Modifier.fillMaxSize(), tint, state.showTranslation,
                )
            }
            if (state.lyricsMissing) {
                Text(stringResource(R.string.music_player_no_lyrics), color = tint, style = MiuixTheme.textStyles.title2)
                Text(stringResource(R.string.music_player_no_lyrics_summary), color = tint)
                TextButton(stringResource(R.string.music_player_retry_lyrics), viewModel::loadLyrics)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${formatTime(state.positionMs)} / ${formatTime(state.durationMs)}", Modifier.weight(1f), tint)
            // Seeks from the live player position rather than state.positionMs, which is only as
            // fresh as the last state update.
            button(MiuixIcons.Regular.Undo, R.string.music_player_seek_back) { viewModel.seekTo(viewModel.currentPositionMs() - 10_000) }
            val playing = state.isPlaying
            val playIcon = if (playing) MiuixIcons.Regular.Pause else MiuixIcons.Regular.Play
            button(playIcon, if (playing) R.string.music_player_pause else R.string.music_player_play, viewModel::togglePlayPause)
            button(MiuixIcons.Regular.Redo, R.string.music_player_seek_forward) { viewModel.seekTo(viewModel.currentPositionMs() + 10_000) }
        }
    }
    if (showOutputs) Dialog({ showOutputs = false }) {
        Card {
            // Remembered only while the dialog is open. Closing it drops the list, so each opening
            // calls loadDevices again.
            for (device in remember { viewModel.loadDevices() }) {
                BasicComponent(device.name, onClick = {
                    showOutputs = false
                    pending = device
                    if (isBluetoothOutput(device.type) && Build.VERSION.SDK_INT >= 31) permission.launch(BLUETOOTH_CONNECT) else viewModel.selectOutput(device)
                })
            }
        }
    }
}

/**
 * Converts to whole seconds, then to minutes and zero-padded seconds. For example, 125_000 ms
 * gives 125 s and "2:05". Minutes do not roll over into hours, so 3_725_000 ms gives "62:05".
 */
private fun formatTime(ms: Long) = (ms / 1000).let { "%d:%02d".format(it / 60, it % 60) }
