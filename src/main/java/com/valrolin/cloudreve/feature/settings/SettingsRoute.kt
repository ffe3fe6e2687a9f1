/*
 * Shows the settings screen. The first card lists language choices, each with a check box that is
 * ticked when the option equals the collected current language. The second card holds the
 * security, storage, about and sign-out rows. Only the language, about and sign-out rows react to
 * taps.
 */
package com.valrolin.cloudreve.feature.settings

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.res.*
import androidx.compose.ui.unit.*
import androidx.lifecycle.compose.*
import com.valrolin.cloudreve.R as AppR
import com.valrolin.cloudreve.core.common.locale.*
import org.koin.compose.viewmodel.*
import top.yukonga.miuix.kmp.basic.*

private val languageOptions = listOf(
    AppLanguage.System to AppR.string.settings_language_system,
    AppLanguage.English to R.string.settings_language_english,
    AppLanguage.SimplifiedChinese to R.string.settings_language_simplified_chinese,
)

@Composable
fun SettingsRoute(contentPadding: PaddingValues, onOpenAbout: () -> Unit) {
    val viewModel: SettingsViewModel = koinViewModel()
    val language by viewModel.language.collectAsStateWithLifecycle()
    // The scroll modifier sits between the two paddings. The content padding stays outside the
    // scrolling area, and the inner 16 dp scrolls with the cards.
    Column(
        Modifier.padding(contentPadding).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Card {
            BasicComponent(stringResource(R.string.settings_language_title))
            for ((option, label) in languageOptions) {
                BasicComponent(stringResource(label), onClick = { viewModel.setLanguage(option) }) {
                    // The check box has no change handler, so only a tap on the row changes the
                    // language.
                    Checkbox(option == language, null)
                }
            }
        }
        Card {
            BasicComponent(stringResource(R.string.settings_security_title), stringResource(R.string.settings_security_summary))
            BasicComponent(stringResource(R.string.settings_storage_title), stringResource(R.string.settings_storage_summary))
            BasicComponent(stringResource(R.string.settings_about_title), onClick = onOpenAbout)
            // Sign-out only starts the repository call. This screen does not navigate afterwards.
            BasicComponent(stringResource(R.string.settings_sign_out), onClick = viewModel::signOut)
        }
    }
}
