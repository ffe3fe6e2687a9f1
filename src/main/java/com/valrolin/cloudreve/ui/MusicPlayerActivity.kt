package com.valrolin.cloudreve.ui

import android.content.Context
import com.valrolin.cloudreve.core.domain.model.FileNode

fun Context.startMusicPlayerActivity(file: FileNode): Unit = TODO("Music player with synced lyrics and audio outputs (J14)")
