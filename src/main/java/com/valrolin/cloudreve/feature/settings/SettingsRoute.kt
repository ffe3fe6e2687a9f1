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
import top.yukonga.miuix.kmp.icon.*
import top.yukonga.miuix.kmp.icon.extended.*
import top.yukonga.miuix.kmp.theme.*

private val languageOptions = listOf(
    AppLanguage.System to AppR.string.settings_language_system,
    AppLanguage.English to R.string.settings_language_english,
    AppLanguage.SimplifiedChinese to R.string.settings_language_simplified_chinese,
)

@Composable
fun SettingsRoute(contentPadding: PaddingValues, onOpenAbout: () -> Unit) {
    val viewModel: SettingsViewModel = koinViewModel()
    val language by viewModel.language.collectAsStateWithLifecycle()
    val cardModifier = Modifier.fillMaxWidth()
    Column(
        modifier = Modifier.fillMaxSize().padding(contentPadding).verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Card(cardModifier) {
            BasicComponent(
                title = stringResource(R.string.settings_language_title),
                summary = stringResource(R.string.settings_language_summary),
            )
            for ((option, label) in languageOptions) {
                BasicComponent(
                    title = stringResource(label),
                    onClick = { viewModel.setLanguage(option) },
                    rightActions = {
                        if (option == language) {
                            Icon(MiuixIcons.Regular.Check, contentDescription = null, tint = MiuixTheme.colorScheme.primary)
                        }
                    },
                )
            }
        }
        Card(cardModifier) {
            BasicComponent(
                title = stringResource(R.string.settings_security_title),
                summary = stringResource(R.string.settings_security_summary),
            )
            BasicComponent(
                title = stringResource(R.string.settings_storage_title),
                summary = stringResource(R.string.settings_storage_summary),
            )
            BasicComponent(
                title = stringResource(R.string.settings_about_title),
                summary = stringResource(R.string.settings_about_summary),
                onClick = onOpenAbout,
            )
        }
        Card(cardModifier) {
            BasicComponent(
                title = stringResource(R.string.settings_sign_out),
                summary = stringResource(R.string.settings_sign_out_summary),
                onClick = viewModel::signOut,
            )
        }
    }
}
