package com.valrolin.cloudreve.ui

import androidx.core.app.ActivityOptionsCompat

/**
 * 待启动的 Activity 请求。
 */
internal data class PendingActivityLaunch<I>(
    val input: I,
    val options: ActivityOptionsCompat?,
)
