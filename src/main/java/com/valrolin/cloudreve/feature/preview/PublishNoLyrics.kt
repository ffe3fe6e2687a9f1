/*
 * Publishes null lyrics for the snapshot's track through the same live-update path.
 */
package com.valrolin.cloudreve.feature.preview

internal fun MusicPlayerViewModel.publishNoLyrics(snapshot: MusicPlayerArgs) {
    publishLiveUpdateLyrics(snapshot.uri, null)
}
