/*
 * Holds one shared composable lambda that draws the close icon, labelled with the localized
 * search-cancel string, so callers reuse one instance instead of building a new lambda each time.
 */
package com.valrolin.cloudreve.feature.files

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Close

object ComposableSingletonsFilesScreenKt {
   // Icon shown on the button that cancels the search.
   internal val closeSearchIcon: @Composable () -> Unit = {
      Icon(
         MiuixIcons.Regular.Close,
         stringResource(R.string.files_search_cancel)
      )
   }
}
