package com.valrolin.cloudreve.feature.preview

import android.media.AudioDeviceInfo

private fun MusicPlayerViewModel.loadOutputInfos(): List<AudioDeviceInfo> {
    // Returns loadOutputDevices() unchanged.
    return loadOutputDevices()
}
