package com.valrolin.cloudreve.ui

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.app.Activity
import android.content.*
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.*
import androidx.activity.ComponentActivity
import androidx.activity.compose.*
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.*
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.*
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.valnomex.accompanist.lyrics.ui.composable.lyrics.KaraokeLyricsView
import com.valrolin.cloudreve.R
import com.valrolin.cloudreve.core.common.locale.withSavedLanguage
import com.valrolin.cloudreve.core.domain.model.*
import com.valrolin.cloudreve.core.ui.MiuixCloudreveTheme
import com.valrolin.cloudreve.core.ui.enableCloudreveImmersiveSystemBars
import com.valrolin.cloudreve.feature.preview.*
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf
import top.yukonga.miuix.kmp.basic.*
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.*
import top.yukonga.miuix.kmp.theme.MiuixTheme

class MusicPlayerActivity : ComponentActivity() {
    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(newBase.withSavedLanguage())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableCloudreveImmersiveSystemBars()
        val args = MusicPlayerArgs(CloudreveUri(intent.getStringExtra("uri").orEmpty()), intent.getStringExtra("name").orEmpty())
        setContent {
            val viewModel = koinViewModel<MusicPlayerViewModel>(parameters = { parametersOf(args) })
            MiuixCloudreveTheme { MusicPlayerScreen(viewModel, ::finish) }
        }
    }
}

fun Context.startMusicPlayerActivity(file: FileNode) {
    val intent = Intent(this, MusicPlayerActivity::class.java).putExtra("uri", file.uri.value).putExtra("name", file.name)
    if (this !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
}

/** Artwork, title and artist, the lyrics, the seek row and controls, on the artwork's palette. */
@Composable
private fun MusicPlayerScreen(viewModel: MusicPlayerViewModel, onBack: () -> Unit) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    var showOutputs by remember { mutableStateOf(false) }
    val palette = state.palette.map { lerp(it, Color.Black, 0.4f) }
    val background = if (palette.size > 1) Brush.verticalGradient(palette) else SolidColor(MiuixTheme.colorScheme.background)
    val tint = if (palette.isEmpty()) MiuixTheme.colorScheme.onBackground else Color.White
    val faded = tint.copy(alpha = 0.7f)
    @Composable
    fun button(icon: ImageVector, label: Int, onClick: () -> Unit) = IconButton(onClick) { Icon(icon, stringResource(label), tint = tint) }
    Column(Modifier.fillMaxSize().background(background).systemBarsPadding().padding(16.dp)) {
        button(MiuixIcons.Regular.Back, R.string.music_player_back, onBack)
        Row(Modifier.padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            val artwork = Modifier.size(96.dp).clip(RoundedCornerShape(12.dp)).background(tint.copy(alpha = 0.1f))
            if (state.artwork != null) {
                AsyncImage(state.artwork, null, artwork, contentScale = ContentScale.Crop)
            } else {
                Image(painterResource(R.drawable.ic_material_music_note_24), null, artwork.padding(24.dp), colorFilter = ColorFilter.tint(tint))
            }
            Column(Modifier.padding(start = 16.dp)) {
                Text(state.args.displayTitle(), color = tint, style = MiuixTheme.textStyles.title2, maxLines = 2)
                Text(state.args.displayArtist() ?: stringResource(R.string.music_player_unknown_artist), color = faded, maxLines = 1)
            }
        }
        Column(Modifier.weight(1f).fillMaxWidth(), Arrangement.Center, Alignment.CenterHorizontally) {
            state.lyrics?.let {
                KaraokeLyricsView(
                    rememberLazyListState(), it, viewModel::currentPositionMs, { line -> viewModel.seekTo(line.start.toLong()) },
                    Modifier.fillMaxSize(), tint, state.showTranslation,
                )
            }
            if (state.lyricsMissing) {
                Text(stringResource(R.string.music_player_no_lyrics), color = tint, style = MiuixTheme.textStyles.title2)
                Text(stringResource(R.string.music_player_no_lyrics_summary), color = faded)
                TextButton(stringResource(R.string.music_player_retry_lyrics), viewModel::loadLyrics, Modifier.padding(top = 12.dp))
            }
        }
        state.error?.let { Text(it, color = MiuixTheme.colorScheme.error) }
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), Arrangement.SpaceBetween) {
            Text(formatTime(state.positionMs), color = tint)
            Text(formatTime(state.durationMs), color = tint)
        }
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceEvenly) {
            button(MiuixIcons.Regular.Undo, R.string.music_player_seek_back, viewModel::seekBack)
            if (state.isPlaying) button(MiuixIcons.Regular.Pause, R.string.music_player_pause, viewModel::togglePlayPause)
            else button(MiuixIcons.Regular.Play, R.string.music_player_play, viewModel::togglePlayPause)
            button(MiuixIcons.Regular.Redo, R.string.music_player_seek_forward, viewModel::seekForward)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(state.showTranslation, { viewModel.toggleTranslation() })
            Text(stringResource(R.string.music_player_translation), Modifier.padding(start = 8.dp).weight(1f), color = tint)
            TextButton(stringResource(R.string.music_player_audio_output), {
                viewModel.refreshOutputDevices()
                showOutputs = true
            })
        }
    }
    if (showOutputs) AudioOutputDialog(state, viewModel::selectOutput) { showOutputs = false }
}

private fun formatTime(ms: Long): String = (ms / 1000).let { "%d:%02d".format(it / 60, it % 60) }

/** Choosing a Bluetooth output first asks for BLUETOOTH_CONNECT (Android 12 and later). */
@Composable
private fun AudioOutputDialog(state: MusicPlayerUiState, onSelect: (MusicAudioOutputDevice) -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    var pending by remember { mutableStateOf<MusicAudioOutputDevice?>(null) }
    val permission = rememberLauncherForActivityResult(RequestPermission()) { granted ->
        pending?.takeIf { granted }?.let(onSelect)
        onDismiss()
    }
    Dialog(onDismissRequest = onDismiss) {
        Card {
            Text(stringResource(R.string.music_player_audio_output_title), Modifier.padding(16.dp), style = MiuixTheme.textStyles.title2)
            val waiting = pending
            if (waiting != null) {
                BasicComponent(title = waiting.name, summary = stringResource(R.string.music_player_audio_output_permission_required))
                TextButton(stringResource(R.string.music_player_audio_output_grant_permission), { permission.launch(BLUETOOTH_CONNECT) }, Modifier.padding(16.dp))
            } else {
                for (device in state.outputDevices) {
                    val selected = device.id == state.selectedOutputId
                    BasicComponent(device.name, if (selected) stringResource(R.string.music_player_audio_output_selected) else null, onClick = {
                        if (isBluetoothOutput(device.type) && Build.VERSION.SDK_INT >= 31 &&
                            ContextCompat.checkSelfPermission(context, BLUETOOTH_CONNECT) != PERMISSION_GRANTED
                        ) {
                            pending = device
                        } else {
                            onSelect(device)
                            onDismiss()
                        }
                    })
                }
                if (state.outputDevices.size < 2) {
                    Text(stringResource(R.string.music_player_audio_output_no_headset), Modifier.padding(16.dp), MiuixTheme.colorScheme.onSurfaceVariantSummary)
                }
            }
        }
    }
}
