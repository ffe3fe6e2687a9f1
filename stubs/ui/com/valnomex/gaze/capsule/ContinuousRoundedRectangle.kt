// Stand-in for outside code under a package no registry serves: a plain rounded rectangle.
package com.valnomex.gaze.capsule

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp

class ContinuousRoundedRectangle(radius: Dp) : Shape by RoundedCornerShape(radius)
