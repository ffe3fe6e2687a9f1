/*
 * Orders audio output devices by name, ignoring letter case.
 */
package com.valrolin.cloudreve.feature.preview

internal val audioOutputNameComparator =
    Comparator<MusicAudioOutputDevice> { left, right ->
        compareValues(left.name.lowercase(), right.name.lowercase())
    }
