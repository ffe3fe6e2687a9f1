package com.valnomex.accompanist.lyrics.ui.utils.modifier

import androidx.compose.animation.*
import androidx.compose.animation.core.spring
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LookaheadScope

/** Springs the layout (with [stiffness]) to its place in [lookaheadScope], list scrolling too unless the user scrolls by hand. */
@OptIn(ExperimentalSharedTransitionApi::class)
fun Modifier.springPlacement(lookaheadScope: LookaheadScope, key: Any, isManualScrolling: Boolean, stiffness: Float): Modifier =
    animateBounds(lookaheadScope, boundsTransform = { _, _ -> spring(stiffness = stiffness) }, animateMotionFrameOfReference = !isManualScrolling)
