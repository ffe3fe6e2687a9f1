/*
 * Returns the audio output device list built by buildAudioOutputDevices.
 */
package com.valrolin.cloudreve.feature.preview

internal fun MusicPlayerViewModel.loadDevices(): List<MusicAudioOutputDevice> {
    return buildAudioOutputDevices()
}
