package com.valnomex.accompanist.lyrics.ui.utils.modifier

import androidx.compose.animation.core.*
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LookaheadScope
import androidx.compose.ui.layout.approachLayout
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.round

/** Springs the layout to its lookahead position; follows at once while the user scrolls. */
@OptIn(ExperimentalAnimatableApi::class)
fun Modifier.springPlacement(lookaheadScope: LookaheadScope, key: Any, isManualScrolling: Boolean, stiffness: Float) =
    composed {
        val offset = remember(key) { DeferredTargetAnimation(IntOffset.VectorConverter) }
        val scope = rememberCoroutineScope()
        val spec = if (isManualScrolling) snap() else spring(stiffness = stiffness, visibilityThreshold = IntOffset.VisibilityThreshold)
        approachLayout({ false }, {
            offset.updateTarget(with(lookaheadScope) { lookaheadScopeCoordinates.localLookaheadPositionOf(it).round() }, scope, spec)
            !isManualScrolling && !offset.isIdle
        }) { measurable, constraints ->
            val placeable = measurable.measure(constraints)
            layout(placeable.width, placeable.height) {
                val coordinates = coordinates
                if (coordinates == null || isManualScrolling) placeable.place(0, 0) else with(lookaheadScope) {
                    val root = lookaheadScopeCoordinates
                    val target = offset.updateTarget(root.localLookaheadPositionOf(coordinates).round(), scope, spec)
                    placeable.place(target - root.localPositionOf(coordinates, Offset.Zero).round())
                }
            }
        }
    }
