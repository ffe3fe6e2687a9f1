/*
 * Shows the About screen. A top bar has a back button that finishes the activity, and a list holds
 * an identity item and a features item, both drawn by lambdas held in
 * ComposableSingletonsAboutActivity. AboutIdentity shows the app name with the installed version
 * name. aboutFeatureEntries pairs a title resource with a summary resource for each feature.
 */
package com.valrolin.cloudreve.ui

import android.content.*
import android.os.*
import androidx.activity.compose.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.platform.*
import androidx.compose.ui.res.*
import androidx.compose.ui.unit.*
import com.valrolin.cloudreve.R
import com.valrolin.cloudreve.core.ui.*
import top.yukonga.miuix.kmp.basic.*
import top.yukonga.miuix.kmp.theme.*

class AboutActivity : CloudreveActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MiuixCloudreveTheme {
                Scaffold(topBar = {
                    TopAppBar(stringResource(R.string.settings_about_title), navigationIcon = {
                        IconButton(::finish, content = ComposableSingletonsAboutActivity.back_icon)
                    })
                }) { padding ->
                    LazyColumn(Modifier.padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        item(content = ComposableSingletonsAboutActivity.activity_identityItem)
                        item(content = ComposableSingletonsAboutActivity.activity_featuresItem)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * The intent carries no extras, and the caller starts it.
         */
        fun createIntent(context: Context) = Intent(context, AboutActivity::class.java)
    }
}

@Composable
fun AboutIdentity(modifier: Modifier) = Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
    // Reads this app's own package info. A null versionName falls back to "1.0".
    val version = LocalContext.current.run { packageManager.getPackageInfo(packageName, 0).versionName } ?: "1.0"
    Text(stringResource(R.string.app_name) + " " + version, style = MiuixTheme.textStyles.title2)
}

@Composable
fun AboutFeaturesCard(modifier: Modifier) = Card(modifier, ComposableSingletonsAboutActivity.card_content)

data class AboutFeatureEntry(val titleRes: Int, val summaryRes: Int)

/**
 * The share entry reuses the share button label as its summary text.
 */
internal val aboutFeatureEntries = listOf(
    AboutFeatureEntry(R.string.destination_title_files, R.string.about_feature_files_summary),
    AboutFeatureEntry(R.string.destination_title_preview, R.string.about_feature_album_summary),
    AboutFeatureEntry(R.string.about_feature_music_title, R.string.about_feature_music_summary),
    AboutFeatureEntry(R.string.destination_title_share, R.string.share_create_button),
)
