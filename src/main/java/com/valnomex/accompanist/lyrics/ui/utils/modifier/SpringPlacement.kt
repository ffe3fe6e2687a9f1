package com.valnomex.accompanist.lyrics.ui.utils.modifier

import androidx.compose.animation.core.DeferredTargetAnimation
import androidx.compose.animation.core.ExperimentalAnimatableApi
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.VisibilityThreshold
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LookaheadScope
import androidx.compose.ui.layout.approachLayout
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.round

/**
 * Moves the layout to its lookahead position with a spring of [stiffness]; while the user
 * scrolls by hand it follows at once.
 */
@OptIn(ExperimentalAnimatableApi::class)
fun Modifier.springPlacement(
    lookaheadScope: LookaheadScope,
    key: Any,
    isManualScrolling: Boolean,
    stiffness: Float,
): Modifier = composed {
    val offset = remember(key) { DeferredTargetAnimation(IntOffset.VectorConverter) }
    val scope = rememberCoroutineScope()
    val spec = if (isManualScrolling) snap() else spring(stiffness = stiffness, visibilityThreshold = IntOffset.VisibilityThreshold)
    approachLayout(
        isMeasurementApproachInProgress = { false },
        isPlacementApproachInProgress = {
            val target = with(lookaheadScope) { lookaheadScopeCoordinates.localLookaheadPositionOf(it).round() }
            offset.updateTarget(target, scope, spec)
            !isManualScrolling && !offset.isIdle
        },
    ) { measurable, constraints ->
        val placeable = measurable.measure(constraints)
        layout(placeable.width, placeable.height) {
            val coordinates = coordinates
            if (coordinates == null || isManualScrolling) {
                placeable.place(0, 0)
            } else with(lookaheadScope) {
                val root = lookaheadScopeCoordinates
                val animated = offset.updateTarget(root.localLookaheadPositionOf(coordinates).round(), scope, spec)
                placeable.place(animated - root.localPositionOf(coordinates, Offset.Zero).round())
            }
        }
    }
}
