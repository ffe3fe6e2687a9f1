package com.valrolin.cloudreve.feature.preview

import androidx.media3.common.*
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.*

/** Plays the music player's item (a signed download URL) with ExoPlayer behind a MediaSession. */
class MusicPlaybackService : MediaSessionService() {
    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        val audio = AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build()
        val exoPlayer = ExoPlayer.Builder(this).setAudioAttributes(audio, true).setHandleAudioBecomingNoisy(true).build()
        player = exoPlayer
        session = MediaSession.Builder(this, exoPlayer).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = session

    override fun onDestroy() {
        session?.run {
            player.release()
            release()
        }
        player = null
        super.onDestroy()
    }

    companion object {
        /** For the preferred audio device, which a controller cannot set. */
        internal var player: ExoPlayer? = null
    }
}
