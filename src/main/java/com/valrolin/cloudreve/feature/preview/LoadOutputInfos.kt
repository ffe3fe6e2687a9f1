/*
 * Returns the platform output devices from loadOutputDevices as they are.
 */
package com.valrolin.cloudreve.feature.preview

import android.media.AudioDeviceInfo

internal fun MusicPlayerViewModel.loadOutputInfos(): List<AudioDeviceInfo> {
    return loadOutputDevices()
}
