package com.valrolin.cloudreve.core.data.repository

import com.valrolin.cloudreve.core.common.*
import com.valrolin.cloudreve.core.data.mapper.*
import com.valrolin.cloudreve.core.database.*
import com.valrolin.cloudreve.core.domain.model.*
import com.valrolin.cloudreve.core.domain.repository.*
import com.valrolin.cloudreve.core.network.*
import com.valrolin.cloudreve.core.network.dto.*
import com.valrolin.cloudreve.core.security.*
import java.io.*
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import kotlinx.serialization.json.*
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import retrofit2.*

class DefaultCloudreveRepository(
    private val sessionStore: SessionStore,
    val apiFactory: Lazy<CloudreveApiFactory>,
    val fileDao: Lazy<FileDao>,
    private val dispatchers: DispatchersProvider,
) : CloudreveRepository {

    override fun activeSession(): Flow<Boolean> = sessionStore.session.map { it != null }.distinctUntilChanged()

    /** The server URL of the session, without trailing slash. */
    suspend fun activeBaseUrl(): String = requireSession().serverUrl

    /** Stable per server URL and user: the key of that account's cached rows. */
    suspend fun activeInstanceId(): String = requireSession().instanceId

    private fun requireSession() = sessionStore.session.value ?: throw CloudreveException.MissingSession()

    private val StoredSession.instanceId get() = "$userId@$serverUrl"

    override suspend fun signIn(serverUrl: String, email: String, password: String, twoFactorCode: String?) = apiCall {
        val base = serverUrl.trim().trimEnd('/').toHttpUrlOrNull()?.toString()?.trimEnd('/')
            ?: throw CloudreveException.Api(-1, "Invalid server URL")
        val auth = apiFactory.value.authApi(base)
        auth.ping().unwrapUnit()
        val login = auth.login(LoginRequest(email.trim(), password))
        val result = if (login.code == 203) {
            val sessionId = (login.data as? JsonPrimitive)?.content ?: throw CloudreveException.Api(203, login.msg)
            val otp = twoFactorCode?.trim().orEmpty()
            if (otp.isEmpty()) throw CloudreveException.Api(203, login.msg.ifBlank { "Two-factor code required" })
            auth.twoFactor(TwoFactorRequest(otp, sessionId)).unwrap()
        } else {
            cloudreveJson.decodeFromJsonElement(LoginResponse.serializer(), login.unwrap())
        }
        with(result) {
            sessionStore.save(
                StoredSession(base, token.accessToken, token.refreshToken, user.id, user.email ?: email.trim(), user.nickname.orEmpty()),
            )
        }
    }

    override suspend fun signOut() {
        val session = sessionStore.session.value ?: return
        runCatching {
            withContext(dispatchers.io) {
                apiFactory.value.authApi(session.serverUrl).signOut(RefreshTokenRequest(session.refreshToken))
            }
        }
        sessionStore.clear()
    }

    override fun observeFiles(folder: CloudreveUri): Flow<List<FileNode>> =
        cached { DomainFileFlow(fileDao.value.observeChildren(it, folder.key)) }

    override suspend fun refreshFiles(folder: CloudreveUri) = apiCall {
        val instanceId = activeInstanceId()
        val files = listAll(folder.value).map { it.toDomain(folder).toEntity(instanceId).copy(parentUri = folder.key) }
        fileDao.value.replaceChildren(instanceId, folder.key, files)
    }

    override suspend fun createThumbnailUrl(uri: CloudreveUri): String = apiCall { ThumbnailUrlLambda(this, uri.value)() }

    override suspend fun createFolder(parent: CloudreveUri, name: String) =
        apiCall { createFileSystemNode(parent, name, "folder") }

    override suspend fun createFile(parent: CloudreveUri, name: String) =
        apiCall { createFileSystemNode(parent, name, "file") }

    override suspend fun deleteFiles(uris: List<CloudreveUri>) = apiCall { DeleteFilesLambda(this, uris)() }

    override suspend fun moveFiles(uris: List<CloudreveUri>, target: CloudreveUri) =
        apiCall { MoveFilesLambda(this, uris, target)() }

    override suspend fun copyFilesTo(uris: List<CloudreveUri>, target: CloudreveUri) = apiCall { copyFiles(uris, target) }

    override suspend fun getDownloadUrl(uri: CloudreveUri): String = apiCall { createDownloadUrl(uri.value) }

    override suspend fun fileDetails(uri: CloudreveUri): FileDetails = apiCall { FileDetailsLambda(this, uri.value)() }

    override suspend fun shareFiles(uris: List<CloudreveUri>): ShareLink = apiCall { createShare(uris) }

    override fun observeCachedImages(): Flow<List<FileNode>> =
        cached { ObserveCachedImagesFlow(fileDao.value.observeImages(it)) }

    override suspend fun syncImages(): List<FileNode> = apiCall {
        val instanceId = activeInstanceId()
        val images = listAll(IMAGE_SEARCH).map { it.toDomain(CloudreveUri.Root) }.filter { it.type == FileType.Image }
        fileDao.value.replaceImages(instanceId, images.map { it.toEntity(instanceId) })
        images.sortedByDescending { it.createdAtEpochMillis }
    }

    /** Relative URLs are taken from the server base. */
    fun resolveCloudreveUrl(base: String, url: String): String =
        if (url.toHttpUrlOrNull() != null) url else base.trimEnd('/') + "/" + url.trimStart('/')

    /** Plain URLs start with a scheme or '/'; anything else may be a time-flow string. */
    fun shouldDecodeCloudreveTimeFlowString(raw: String): Boolean =
        raw.isNotBlank() && !raw.startsWith("http://") && !raw.startsWith("https://") && !raw.startsWith("/")

    /** Tries encoder clocks now, now - 10 s, now + 10 s, ... up to 30 min away (CLOUDREVE-API.md 9.1). */
    fun decodeCloudreveTimeFlowString(raw: String): String {
        val now = System.currentTimeMillis() / 1000
        for (j in 0..360) {
            val time = now + 10L * (if (j % 2 == 1) -(j + 1) / 2 else j / 2)
            val plain = decodeTimeFlow(raw, time)
            val prefix = plain.substringBefore('|', "")
            if (prefix.isNotEmpty() && prefix.all { it in '0'..'9' } && prefix.toLongOrNull()?.div(10) == time / 10) {
                return plain.substringAfter('|')
            }
        }
        throw CloudreveException.Api(-1, "Cannot decode Cloudreve time-flow string")
    }

    private fun decodeTimeFlow(encoded: String, timeSeconds: Long): String {
        val digits = timeSeconds.toString().reversed().map { it - '0' }
        val length = encoded.length
        val result = CharArray(length)
        val rest = encoded.toCharArray()
        var add = length % 2 == 0
        var idx = (length - 1) % digits.size
        for (pos in 0 until length) {
            val last = length - 1 - pos
            val k = abs(if (add) last + digits[idx] * idx else 2 * idx * digits[idx] - last) % (last + 1)
            result[last] = rest[k]
            rest[k] = rest[last]
            add = !add
            idx = if (idx == 0) digits.size - 1 else idx - 1
        }
        return String(result)
    }

    private suspend fun listAll(uri: String): List<FileDto> {
        val api = apiFactory.value.fileApi(activeBaseUrl())
        val files = mutableListOf<FileDto>()
        var token: String? = null
        do {
            val page = api.list(uri, PAGE_SIZE, token).unwrap()
            files += page.files
            token = page.pagination?.nextToken?.takeIf { it.isNotEmpty() }
        } while (token != null)
        return files
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    private fun cached(observe: (instanceId: String) -> Flow<List<FileNode>>): Flow<List<FileNode>> =
        sessionStore.session.map { it?.instanceId }.distinctUntilChanged()
            .flatMapLatest { if (it == null) flowOf(emptyList()) else observe(it) }

    /** Runs off the main thread; failures become CloudreveException kinds. */
    private suspend fun <T> apiCall(block: suspend () -> T): T = try {
        withContext(dispatchers.io) { block() }
    } catch (e: CloudreveException) {
        throw e
    } catch (e: CancellationException) {
        throw e
    } catch (e: IOException) {
        throw CloudreveException.Network(e.message ?: "Network error", e)
    } catch (e: HttpException) {
        throw if (e.code() == 401) CloudreveException.Unauthorized() else CloudreveException.Api(e.code(), e.message())
    } catch (e: IllegalArgumentException) {
        throw CloudreveException.Api(-1, e.message ?: "Invalid request")
    }

    private val CloudreveUri.key get() = value.substringBefore('?').trimEnd('/')

    private companion object {
        const val PAGE_SIZE = 100
        const val IMAGE_SEARCH = "cloudreve://my?category=image"
    }
}
