/*
 * Hosts the upload center as a standalone Activity that shows UploadProgressApp, where back
 * finishes the activity. Before creation, the base context is wrapped in one localized to the
 * saved app language, so resources follow the in-app choice.
 */
package com.valrolin.cloudreve.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.valrolin.cloudreve.core.common.locale.AppLanguage
import com.valrolin.cloudreve.core.common.locale.createLocalizedContext
import com.valrolin.cloudreve.core.ui.enableCloudreveImmersiveSystemBars

/**
 * 独立上传中心。
 */
class UploadProgressActivity : ComponentActivity() {

    override fun attachBaseContext(newBase: Context) {
        // The file and key must match those the language setting is saved under, or the saved
        // choice is lost; a missing value passes null.
        val appLanguage = AppLanguage.fromLanguageTag(
            newBase.getSharedPreferences("cloudreve_app_language", Context.MODE_PRIVATE)
                .getString("language_tag", null)
        )
        super.attachBaseContext(createLocalizedContext(newBase, appLanguage))
    }

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, UploadProgressActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableCloudreveImmersiveSystemBars(this)
        setContent {
            UploadProgressApp(onBack = ::finish)
        }
    }
}
