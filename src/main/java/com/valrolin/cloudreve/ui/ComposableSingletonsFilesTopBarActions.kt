/*
 * Provides the two top bar action icons of the files screen as shared composable lambdas. Both are
 * sized by TopBarActionIconSize so they match each other.
 */
package com.valrolin.cloudreve.ui

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.valrolin.cloudreve.R

import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Add
import top.yukonga.miuix.kmp.icon.extended.Update

// Composable lambdas shared by the files top bar actions.
internal object ComposableSingletonsFilesTopBarActions {

    /**
     * Add icon labelled with files_action_add. Its size is fixed here by the modifier rather than
     * by the caller.
     */
    val add_icon: @Composable (() -> Unit) =
        {
            Icon(
                MiuixIcons.Regular.Add,
                stringResource(R.string.files_action_add),
                Modifier.size(TopBarActionIconSize),
            )
        }

    /**
     * The Update glyph stands for the transfers action and is labelled with
     * files_action_transfers.
     */
    val transfers_icon: @Composable (() -> Unit) =
        {
            Icon(
                MiuixIcons.Regular.Update,
                stringResource(R.string.files_action_transfers),
                Modifier.size(TopBarActionIconSize),
            )
        }
}
