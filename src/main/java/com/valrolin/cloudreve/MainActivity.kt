/*
 * Hosts the app's Compose UI in the user's saved language. The base context is replaced with a
 * localized one, built from a language tag kept in private shared preferences. Edge-to-edge system
 * bars are then enabled and CloudreveApp is set as content.
 */
package com.valrolin.cloudreve

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.valrolin.cloudreve.core.common.locale.AppLanguage
import com.valrolin.cloudreve.core.common.locale.createLocalizedContext
import com.valrolin.cloudreve.core.ui.enableCloudreveImmersiveSystemBars
import com.valrolin.cloudreve.ui.CloudreveApp

class MainActivity : ComponentActivity() {
    /**
     * attachBaseContext runs before onCreate, so the locale is in place before any resources are
     * resolved. A missing key passes null to fromLanguageTag.
     */
    override fun attachBaseContext(newBase: Context) {
        val preferences = newBase.getSharedPreferences("cloudreve_app_language", Context.MODE_PRIVATE)
        val language = AppLanguage.fromLanguageTag(preferences.getString("language_tag", null))
        super.attachBaseContext(createLocalizedContext(newBase, language))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableCloudreveImmersiveSystemBars(this)
        setContent {
            CloudreveApp()
        }
    }
}
