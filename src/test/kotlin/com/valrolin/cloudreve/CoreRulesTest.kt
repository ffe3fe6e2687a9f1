/*
 * Checks two core rules without UI. The first is how an API response envelope maps to data or to
 * typed exceptions. The second is that an expired access token is replaced during an ordinary
 * repository call.
 */
package com.valrolin.cloudreve

import androidx.test.ext.junit.runners.*
import com.valrolin.cloudreve.core.common.*
import com.valrolin.cloudreve.core.domain.model.*
import com.valrolin.cloudreve.core.domain.repository.*
import com.valrolin.cloudreve.core.network.dto.*
import com.valrolin.cloudreve.core.security.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.runner.*

@RunWith(AndroidJUnit4::class)
class CoreRulesTest {
    @get:Rule
    val stub = StubServerRule()

    @Test
    fun envelopeErrorsBecomeExceptionKinds() {
        // Code 0 with data unwraps to the data. With null data, unwrapNullable returns null while
        // unwrap throws Api. A non-zero code throws Api carrying that code, except that 401
        // becomes Unauthorized.
        assertEquals("x", ApiResponse(0, "x").unwrap())
        assertNull(ApiResponse<String>(0, null).unwrapNullable())
        assertThrows(CloudreveException.Api::class.java) { ApiResponse<String>(0, null).unwrap() }
        val error = assertThrows(CloudreveException.Api::class.java) { ApiResponse<String>(40004, null, "Object existed").unwrap() }
        assertEquals(40004, error.code)
        assertThrows(CloudreveException.Unauthorized::class.java) { ApiResponse<String>(401, null, "Login required").unwrap() }
    }

    @Test
    fun expiredAccessTokenIsRefreshedOnce() = runBlocking {
        stub.put("a.txt", "hi".toByteArray())
        // A TTL of 0 makes the token stored at sign-in already expired. Restoring 3600 before the
        // listing means the token obtained by refreshing stays valid for the rest of the call.
        stub.server.accessTokenTtlSeconds = 0
        stub.signIn()
        stub.server.accessTokenTtlSeconds = 3600
        val before = koin<SessionStore>().session.value!!.accessToken
        val repository = koin<CloudreveRepository>()
        repository.refreshFiles(CloudreveUri.Root)
        assertEquals(listOf("a.txt"), repository.observeFiles(CloudreveUri.Root).first().map { it.name })
        assertNotEquals(before, koin<SessionStore>().session.value!!.accessToken)
    }
}
