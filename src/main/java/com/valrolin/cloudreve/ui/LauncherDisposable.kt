/*
 * Effect result that, on dispose, removes a registered activity-result launcher from the shared
 * state holder and then unregisters it.
 */
package com.valrolin.cloudreve.ui

import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class LauncherDisposable(
    private val registeredLauncher: ActivityResultLauncher<*>,
    private val launcherDelegate: MutableState<ActivityResultLauncher<*>?>
) : DisposableEffectResult {
    override fun dispose() {
        // Clearing the holder first means readers of the state stop getting this launcher before
        // it is unregistered.
        launcherDelegate.value = null
        registeredLauncher.unregister()
    }
}
