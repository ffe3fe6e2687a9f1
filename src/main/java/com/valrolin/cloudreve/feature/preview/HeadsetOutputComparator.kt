/*
 * Orders headset outputs by name, breaking ties by device id so outputs with equal names still
 * sort in a fixed order.
 */
package com.valrolin.cloudreve.feature.preview

import android.media.AudioDeviceInfo

internal val headsetOutputComparator =
    Comparator<AudioDeviceInfo> { left, right ->
        val nameCompare = headsetOutputNameComparator.compare(left, right)
        if (nameCompare != 0) nameCompare else compareValues(left.id, right.id)
    }
