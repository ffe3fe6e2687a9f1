/*
 * Pairs an activity-launch input with optional launch options.
 */
package com.valrolin.cloudreve.feature.preview

import androidx.core.app.ActivityOptionsCompat

private data class PendingActivityLaunch<I>(
    val input: I,
    val options: ActivityOptionsCompat?
)
