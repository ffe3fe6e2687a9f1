/*
 * Publishes the loaded lyrics for the snapshot's track, or null lyrics when there is no result.
 */
package com.valrolin.cloudreve.feature.preview

internal fun MusicPlayerViewModel.publishLoadedLyrics(
    snapshot: MusicPlayerArgs,
    result: MusicPlayerViewModel.LyricsLoadResult?,
) {
    publishLiveUpdateLyrics(snapshot.uri, result?.lyrics)
}
