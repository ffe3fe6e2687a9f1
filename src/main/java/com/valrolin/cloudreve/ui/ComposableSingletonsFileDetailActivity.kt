/*
 * Keeps the file detail screen's fixed composable pieces as shared lambdas: a button label, two
 * toolbar icons and a loading item. Some strings come from the core ui module's R class instead of
 * the app's own R.
 */
package com.valrolin.cloudreve.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.valrolin.cloudreve.R

import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.InfiniteProgressIndicator
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Back
import top.yukonga.miuix.kmp.icon.extended.More

// Composable lambdas shared by the file detail screen.
internal object ComposableSingletonsFileDetailActivity {

    /**
     * Row-scoped, so it fits a row-based content slot such as a button label. It shows the
     * download action text.
     */
    val download_button_text: @Composable (RowScope.() -> Unit) =
        {
            Text(text = stringResource(com.valrolin.cloudreve.core.ui.R.string.file_action_download))
        }

    /**
     * Back icon labelled with the transfers_back string.
     */
    val back_icon: @Composable (() -> Unit) =
        {
            Icon(
                MiuixIcons.Regular.Back,
                stringResource(R.string.transfers_back),
            )
        }

    /**
     * The More glyph is labelled with the open-with action string, so it is announced as that
     * action.
     */
    val more_icon: @Composable (() -> Unit) =
        {
            Icon(
                MiuixIcons.Regular.More,
                stringResource(com.valrolin.cloudreve.core.ui.R.string.file_action_open_with),
            )
        }

    /**
     * Indeterminate spinner placed as a lazy list item, with no progress value to track.
     */
    val progress_item: @Composable (LazyItemScope.() -> Unit) =
        {
            InfiniteProgressIndicator()
        }
}
