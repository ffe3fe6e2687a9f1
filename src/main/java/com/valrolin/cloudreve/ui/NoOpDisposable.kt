/*
 * Effect result whose dispose does nothing, for effects with nothing to release.
 */
package com.valrolin.cloudreve.ui

import androidx.compose.runtime.DisposableEffectResult

internal class NoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
