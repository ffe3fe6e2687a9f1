package com.valrolin.cloudreve.ui

import android.content.*
import android.os.*
import androidx.activity.*
import androidx.activity.compose.*
import androidx.annotation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.platform.*
import androidx.compose.ui.res.*
import androidx.compose.ui.unit.*
import com.valrolin.cloudreve.R
import com.valrolin.cloudreve.core.common.locale.*
import com.valrolin.cloudreve.core.ui.*
import com.valrolin.cloudreve.feature.settings.R as SettingsR
import top.yukonga.miuix.kmp.basic.*
import top.yukonga.miuix.kmp.theme.*

class AboutActivity : ComponentActivity() {
    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(newBase.withSavedLanguage())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableCloudreveImmersiveSystemBars()
        setContent {
            MiuixCloudreveTheme {
                Scaffold(
                    topBar = {
                        TopAppBar(
                            title = stringResource(SettingsR.string.settings_about_title),
                            navigationIcon = { IconButton(onClick = ::finish, content = ComposableSingletonsAboutActivity.back_icon) },
                        )
                    },
                ) { padding ->
                    LazyColumn(
                        modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        item(content = ComposableSingletonsAboutActivity.activity_identityItem)
                        item(content = ComposableSingletonsAboutActivity.activity_featuresItem)
                    }
                }
            }
        }
    }

    companion object {
        fun createIntent(context: Context): Intent = Intent(context, AboutActivity::class.java)
    }
}

/** The app's label and version name as the package manager reports them. */
@Composable
fun AboutIdentity(modifier: Modifier) {
    val context = LocalContext.current
    val (name, version) = remember(context) {
        val pm = context.packageManager
        context.applicationInfo.loadLabel(pm).toString() to
            (runCatching { pm.getPackageInfo(context.packageName, 0).versionName }.getOrNull() ?: "1.0")
    }
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(name, style = MiuixTheme.textStyles.title2)
        Text(stringResource(R.string.about_version, version), color = MiuixTheme.colorScheme.onSurfaceVariantSummary)
    }
}

@Composable
fun AboutFeaturesCard(modifier: Modifier) {
    Card(modifier = modifier, content = ComposableSingletonsAboutActivity.card_content)
}

data class AboutFeatureEntry(@StringRes val titleRes: Int, @StringRes val summaryRes: Int)

internal val aboutFeatureEntries: List<AboutFeatureEntry> = listOf(
    AboutFeatureEntry(R.string.about_feature_files_title, R.string.about_feature_files_summary),
    AboutFeatureEntry(R.string.about_feature_transfers_title, R.string.about_feature_transfers_summary),
    AboutFeatureEntry(R.string.about_feature_album_title, R.string.about_feature_album_summary),
    AboutFeatureEntry(R.string.about_feature_music_title, R.string.about_feature_music_summary),
    AboutFeatureEntry(R.string.about_feature_sharing_title, R.string.about_feature_sharing_summary),
)
