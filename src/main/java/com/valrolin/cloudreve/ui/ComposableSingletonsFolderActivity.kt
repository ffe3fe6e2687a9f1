/*
 * Holds the folder screen's back icon as one shared composable lambda, created once and reused on
 * every composition.
 */
package com.valrolin.cloudreve.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.valrolin.cloudreve.R

import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Back

// Composable lambdas shared by the folder screen.
internal object ComposableSingletonsFolderActivity {

    /**
     * The content description reuses the transfers_back string and is resolved during composition.
     */
    val back_icon: @Composable (() -> Unit) =
        {
            Icon(
                MiuixIcons.Regular.Back,
                stringResource(R.string.transfers_back),
            )
        }
}
