/*
 * Persists the signed-in session as JSON in private SharedPreferences and mirrors it in a
 * StateFlow for observers. On construction the stored JSON is decoded, and data that cannot be
 * decoded becomes null instead of throwing. Writes go through save, which updates storage and the
 * flow together.
 */
package com.valrolin.cloudreve.core.security

import android.content.*
import kotlinx.coroutines.flow.*
import kotlinx.serialization.*
import kotlinx.serialization.json.*

@Serializable
data class StoredSession(val serverUrl: String, val accessToken: String, val refreshToken: String, val userId: String)

class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("cloudreve_session", Context.MODE_PRIVATE)
    private val state = MutableStateFlow(
        prefs.getString("session", null)?.let { runCatching { Json.decodeFromString<StoredSession>(it) }.getOrNull() },
    )
    val session: StateFlow<StoredSession?> = state

    @Synchronized
    fun save(session: StoredSession?) {
        prefs.edit().putString("session", session?.let { Json.encodeToString(it) }).apply()
        state.value = session
    }

    // Returns null and writes nothing when no session is held, so tokens are only stored alongside
    // an existing session.
    fun updateTokens(access: String, refresh: String) = state.value?.let { save(it.copy(accessToken = access, refreshToken = refresh)) }

    fun clear() = save(null)
}
