package com.valnomex.accompanist.lyrics.ui.utils.modifier

import androidx.compose.animation.*
import androidx.compose.animation.core.*
import androidx.compose.ui.*
import androidx.compose.ui.layout.*

@OptIn(ExperimentalSharedTransitionApi::class)
fun Modifier.springPlacement(lookaheadScope: LookaheadScope, key: Any, isManualScrolling: Boolean, stiffness: Float): Modifier =
    animateBounds(lookaheadScope, boundsTransform = { _, _ -> spring(stiffness = stiffness) }, animateMotionFrameOfReference = !isManualScrolling)
