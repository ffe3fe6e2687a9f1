package com.valrolin.cloudreve.feature.preview

private fun MusicPlayerViewModel.loadDevices(): List<MusicAudioOutputDevice> {
    // Returns buildAudioOutputDevices() unchanged.
    return buildAudioOutputDevices()
}
