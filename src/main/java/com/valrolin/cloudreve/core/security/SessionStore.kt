package com.valrolin.cloudreve.core.security

import android.content.*
import kotlinx.coroutines.flow.*
import kotlinx.serialization.*
import kotlinx.serialization.json.*

/** serverUrl has no trailing slash. */
@Serializable
data class StoredSession(
    val serverUrl: String,
    val accessToken: String,
    val refreshToken: String,
    val userId: String,
    val email: String,
    val nickname: String,
)

/** The signed-in session, kept in SharedPreferences so it outlives the process. */
class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("cloudreve_session", Context.MODE_PRIVATE)
    private val state = MutableStateFlow(
        prefs.getString(KEY, null)?.let { runCatching { Json.decodeFromString(StoredSession.serializer(), it) }.getOrNull() },
    )
    val session: StateFlow<StoredSession?> = state.asStateFlow()

    @Synchronized
    fun save(session: StoredSession) {
        prefs.edit().putString(KEY, Json.encodeToString(StoredSession.serializer(), session)).apply()
        state.value = session
    }

    @Synchronized
    fun updateTokens(access: String, refresh: String) {
        state.value?.let { save(it.copy(accessToken = access, refreshToken = refresh)) }
    }

    @Synchronized
    fun clear() {
        prefs.edit().remove(KEY).apply()
        state.value = null
    }

    private companion object {
        const val KEY = "session"
    }
}
