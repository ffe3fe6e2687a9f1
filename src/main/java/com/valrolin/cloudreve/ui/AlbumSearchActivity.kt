/*
 * Shows the album search screen as its own activity, with resources localized to the stored
 * language choice. attachBaseContext reads the saved language tag before onCreate, so the
 * activity's resources resolve in that locale. The screen's back action finishes the activity, and
 * media previews open a separate image preview activity.
 */
package com.valrolin.cloudreve.ui

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.valrolin.cloudreve.core.common.locale.AppLanguage
import com.valrolin.cloudreve.core.common.locale.createLocalizedContext
import com.valrolin.cloudreve.core.ui.enableCloudreveImmersiveSystemBars

class AlbumSearchActivity : ComponentActivity() {

    override fun attachBaseContext(newBase: Context) {
        // Apply the language the user picked in the app settings
        val sharedPreferences: SharedPreferences =
            newBase.getSharedPreferences("cloudreve_app_language", Context.MODE_PRIVATE)
        // A tag that was never saved reaches fromLanguageTag as null.
        super.attachBaseContext(
            newBase.createLocalizedContext(
                AppLanguage.fromLanguageTag(sharedPreferences.getString("language_tag", null)),
            ),
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableCloudreveImmersiveSystemBars()
        setContent {
            AlbumSearchApp(
                onBack = ::finish,
                onPreviewMedia = { media -> startImagePreviewActivity(this@AlbumSearchActivity, media) },
            )
        }
    }
}
