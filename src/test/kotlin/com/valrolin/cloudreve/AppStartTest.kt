/*
 * End-to-end sign-in tests against a stub server that expects the two-factor code given to the
 * base class. One test starts with a stored session and expects the file list at once. The other
 * goes through the sign-in form: an empty submit, a wrong password, then the correct password with
 * the code. It checks that the stored session keeps the server URL.
 */
package com.valrolin.cloudreve

import androidx.compose.ui.test.*
import androidx.test.core.app.*
import androidx.test.ext.junit.runners.*
import com.valrolin.cloudreve.core.security.*
import com.valrolin.cloudreve.feature.auth.R as AuthR
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.runner.*

@RunWith(AndroidJUnit4::class)
class AppStartTest : StubServerTest(otp = "654321") {
    // Finds a text field through its label, which appears in the field's text semantics.
    // performTextInput appends to the field's current contents.
    private fun field(labelRes: Int, text: String) =
        compose.onNode(hasSetTextAction() and hasText(string(labelRes), substring = true)).performTextInput(text)

    private fun submit() = compose.onNode(hasText(string(AuthR.string.auth_sign_in_button)) and hasClickAction()).performClick()

    private fun waitForText(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun startsOnTheFilesTabWhenASessionIsStored() {
        // A null body creates a folder on the stub.
        stub.put("Music", null)
        stub.signIn()
        ActivityScenario.launch(MainActivity::class.java)
        waitForText("Music")
    }

    @Test
    fun signsInWithTwoFactorCodeAndKeepsTheSession() {
        stub.put("Documents", null)
        ActivityScenario.launch(MainActivity::class.java)
        waitForText(string(com.valrolin.cloudreve.core.ui.R.string.destination_title_sign_in))
        // Submitting with every field empty must show the required-fields error before any network
        // call is checked.
        submit()
        waitForText(string(AuthR.string.auth_error_required_fields))

        field(AuthR.string.auth_server_url_label, stub.server.baseUrl)
        field(AuthR.string.auth_email_label, EMAIL)
        field(AuthR.string.auth_password_label, "wrong-password")
        submit()
        waitForText("Incorrect password")

        // The field still holds the wrong password, and input appends, so the field is cleared
        // first.
        compose.onNode(hasSetTextAction() and hasText(string(AuthR.string.auth_password_label), substring = true)).performTextClearance()
        field(AuthR.string.auth_password_label, PASSWORD)
        field(AuthR.string.auth_two_factor_label, "654321")
        submit()
        waitForText("Documents")
        assertEquals(stub.server.baseUrl, SessionStore(context).session.value?.serverUrl)
    }
}
