/*
 * Points the media controller at the requested track. A different track is loaded, prepared and
 * played, while the same track is only re-prepared if the player is idle. Position updates then
 * start if audio is playing.
 */
package com.valrolin.cloudreve.feature.preview

import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController

internal fun MusicPlayerViewModel.applyPlaybackState(
    snapshot: MusicPlayerArgs,
    controller: MediaController,
    mediaItem: MediaItem,
) {
    // Drops a stale request once the track in state has moved on.
    if (_state.value.args.uri != snapshot.uri) return
    val currentMediaId = controller.currentMediaItem?.mediaId
    if (currentMediaId != mediaItem.mediaId) {
        controller.setMediaItem(mediaItem)
        controller.prepare()
        controller.play()
    } else if (controller.playbackState == Player.STATE_IDLE) {
        controller.prepare()
    }
    if (controller.isPlaying) {
        startPositionUpdates()
    }
}
