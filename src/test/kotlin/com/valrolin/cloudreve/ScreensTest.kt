/*
 * Runs the main screens against the stub server: file detail (details, open with, copy), the share
 * tab, the settings language switch and sign-out, and the about page. Each step finds its nodes by
 * their visible text.
 */
package com.valrolin.cloudreve

import android.app.*
import android.content.*
import androidx.compose.ui.test.*
import androidx.test.core.app.*
import androidx.test.ext.junit.runners.*
import com.valrolin.cloudreve.core.common.locale.*
import com.valrolin.cloudreve.ui.*
import org.junit.*
import org.junit.runner.*
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ScreensTest : StubServerTest() {
    /**
     * Waits up to 30 s for any node containing the text.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Several nodes can carry the text; the first is clicked.
     */
    private fun tap(text: String) = compose.onAllNodesWithText(text).onFirst().performClick()

    private fun openTab(res: Int) {
        // Signs in before launching so the main screen opens signed in.
        stub.signIn()
        ActivityScenario.launch(MainActivity::class.java)
        tap(string(res))
    }

    @Test
    fun fileDetailShowsDetailsOpensWithAndCopiesIntoItsFolder() {
        stub.put("a.txt", "hello".toByteArray())
        openTab(R.string.destination_title_files)
        waitFor("a.txt")
        tap("a.txt")
        val app = shadowOf(context as Application)
        ActivityScenario.launch<FileDetailActivity>(app.nextStartedActivity)
        // The stub reports storage policy Default and 5 bytes used for hello.
        waitFor("Default · 5")
        compose.onNodeWithContentDescription(string(R.string.file_action_open_with)).performClick()
        compose.waitUntil(30_000) { app.peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        tap(string(R.string.file_detail_copy))
        // Copying into its own folder makes the stub write a (1).txt.
        compose.waitUntil(30_000) { java.io.File(stub.root, "my/a (1).txt").exists() }
        // With the source gone, the second copy fails and the error shows.
        java.io.File(stub.root, "my/a.txt").delete()
        tap(string(R.string.file_detail_copy))
        waitFor(string(R.string.files_error_copy_failed))
    }

    @Test
    fun shareTabCreatesALinkAndRejectsAnInvalidUri() {
        stub.put("a.txt")
        openTab(R.string.destination_title_share)
        val field = compose.onNode(hasSetTextAction())
        field.performTextInput("cloudreve://my/a.txt")
        tap(string(R.string.share_create_button))
        waitFor(stub.server.baseUrl + "/s/")
        field.performTextReplacement("a.txt")
        tap(string(R.string.share_create_button))
        waitFor(string(R.string.share_error_failed))
    }

    @Test
    fun settingsSwitchesToChineseAtOnceAndSignsOut() {
        openTab(R.string.destination_title_settings)
        tap("简体中文")
        // The Chinese strings come from a localized context, since the screen now shows them
        // without a restart.
        val chinese = context.createLocalizedContext(AppLanguage.SimplifiedChinese)
        waitFor(chinese.getString(R.string.settings_sign_out))
        tap(chinese.getString(R.string.settings_sign_out))
        waitFor(chinese.getString(R.string.auth_server_url_label))
    }

    @Test
    fun aboutShowsIdentityAndFeatures() {
        ActivityScenario.launch<AboutActivity>(AboutActivity.createIntent(context))
        waitFor(string(R.string.app_name))
        waitFor(string(R.string.about_feature_music_summary))
    }
}
