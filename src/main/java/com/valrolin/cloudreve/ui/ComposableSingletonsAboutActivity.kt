/*
 * Holds the about screen's reusable composable content as vals on one object, so each lambda is
 * created once and the same instance is passed on every recomposition. Two of them are lazy list
 * items. One fills the features card from aboutFeatureEntries, and one draws the back icon.
 */
package com.valrolin.cloudreve.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.valrolin.cloudreve.R

import top.yukonga.miuix.kmp.basic.BasicComponent
import top.yukonga.miuix.kmp.basic.BasicComponentDefaults
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Back

// Composable lambdas shared by the about screen.
internal object ComposableSingletonsAboutActivity {

    /**
     * Lazy list item that stretches the features card to the full row width.
     */
    val activity_featuresItem: @Composable (LazyItemScope.() -> Unit) =
        {
            AboutFeaturesCard(Modifier.fillMaxWidth())
        }

    /**
     * Lazy list item for the identity block. Only the top gets 8.dp of padding and the other sides
     * are set to zero, which leaves a small gap below the item before it.
     */
    val activity_identityItem: @Composable (LazyItemScope.() -> Unit) =
        {
            AboutIdentity(Modifier.fillMaxWidth().padding(start = 0.dp, top = 8.dp, end = 0.dp, bottom = 0.dp))
        }

    // Lists every feature entry inside the features card.
    val card_content: @Composable (ColumnScope.() -> Unit) =
        {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.fillMaxWidth(),
                content = {
                    for (item in aboutFeatureEntries) {
                        // Draws one entry per feature, in list order. The title and summary are
                        // resource ids that stringResource resolves during composition. Each entry
                        // uses the default inside margin and is always enabled. An empty
                        // aboutFeatureEntries leaves the column with no children.
                        BasicComponent(
                            title = stringResource(item.titleRes),
                            summary = stringResource(item.summaryRes),
                            insideMargin = BasicComponentDefaults.insideMargin,
                            enabled = true,
                        )
                    }
                },
            )
        }

    /**
     * Back arrow whose content description comes from the common_back string, so screen readers
     * can announce it.
     */
    val back_icon: @Composable (() -> Unit) =
        {
            Icon(
                MiuixIcons.Regular.Back,
                stringResource(R.string.common_back),
            )
        }
}
