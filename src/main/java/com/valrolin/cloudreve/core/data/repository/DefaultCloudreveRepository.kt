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
    override fun activeSession() = sessionStore.session.map { it != null }.distinctUntilChanged()

    suspend fun activeBaseUrl() = session().serverUrl

    suspend fun activeInstanceId() = session().instanceId

    private fun session() = sessionStore.session.value ?: throw CloudreveException.MissingSession()

    private val StoredSession.instanceId get() = "$userId@$serverUrl"

    override suspend fun signIn(serverUrl: String, email: String, password: String, twoFactorCode: String?) = apiCall {
        val base = serverUrl.trim().trimEnd('/')
        val auth = apiFactory.value.authApi(base)
        auth.ping().unwrapUnit()
        val login = auth.login(LoginRequest(email.trim(), password))
        val result = if (login.code == 203) {
            require(!twoFactorCode.isNullOrBlank()) { "Two-factor code required" }
            auth.twoFactor(TwoFactorRequest(twoFactorCode.trim(), requireNotNull(login.data).jsonPrimitive.content)).unwrap()
        } else {
            cloudreveJson.decodeFromJsonElement<LoginResponse>(login.unwrap())
        }
        sessionStore.save(StoredSession(base, result.token.accessToken, result.token.refreshToken, result.user.id))
    }

    override suspend fun signOut() {
        val session = sessionStore.session.value ?: return
        runCatching { apiCall { apiFactory.value.authApi(session.serverUrl).signOut(RefreshTokenRequest(session.refreshToken)) } }
        sessionStore.clear()
    }

    override fun observeFiles(folder: CloudreveUri) = cached { DomainFileFlow(fileDao.value.observeChildren(it, folder.key)) }

    override suspend fun refreshFiles(folder: CloudreveUri) = apiCall {
        val instanceId = activeInstanceId()
        val files = listAll(folder.value).map { it.toDomain(folder).toEntity(instanceId).copy(parentUri = folder.key) }
        fileDao.value.replace(instanceId, folder.key, files)
    }

    override suspend fun createThumbnailUrl(uri: CloudreveUri) = apiCall { ThumbnailUrlLambda(this, uri.value)() }

    override suspend fun createFolder(parent: CloudreveUri, name: String) = apiCall { createFileSystemNode(parent, name, "folder") }

    override suspend fun createFile(parent: CloudreveUri, name: String) = apiCall { createFileSystemNode(parent, name, "file") }

    override suspend fun deleteFiles(uris: List<CloudreveUri>) = apiCall { DeleteFilesLambda(this, uris)() }

    override suspend fun moveFiles(uris: List<CloudreveUri>, target: CloudreveUri) = apiCall { MoveFilesLambda(this, uris, target)() }

    override suspend fun copyFilesTo(uris: List<CloudreveUri>, target: CloudreveUri) = apiCall { copyFiles(uris, target) }

    override suspend fun getDownloadUrl(uri: CloudreveUri) = apiCall { createDownloadUrl(uri.value) }

    override suspend fun fileDetails(uri: CloudreveUri) = apiCall { FileDetailsLambda(this, uri.value)() }

    override suspend fun shareFiles(uris: List<CloudreveUri>) = apiCall { createShare(uris) }

    override fun observeCachedImages() = cached { ObserveCachedImagesFlow(fileDao.value.observeImages(it)) }

    override suspend fun syncImages() = apiCall {
        val instanceId = activeInstanceId()
        val images = listAll("cloudreve://my?category=image").map { it.toDomain(CloudreveUri.Root) }.filter { it.type == FileType.Image }
        fileDao.value.replace(instanceId, null, images.map { it.toEntity(instanceId) })
        images
    }

    fun resolveCloudreveUrl(base: String, url: String) = if ("://" in url) url else base.trimEnd('/') + "/" + url.trimStart('/')

    fun shouldDecodeCloudreveTimeFlowString(raw: String) = raw.isNotBlank() && raw.toHttpUrlOrNull() == null

    fun decodeCloudreveTimeFlowString(raw: String): String {
        val now = System.currentTimeMillis() / 1000
        for (j in 0..360) {
            val time = now + 10L * (if (j % 2 == 0) j / 2 else -(j + 1) / 2)
            val plain = decodeTimeFlow(raw, time)
            if (plain.substringBefore('|', "").toLongOrNull()?.div(10) == time / 10) return plain.substringAfter('|')
        }
        throw CloudreveException.Api(-1, "Cannot decode Cloudreve time-flow string")
    }

    private fun decodeTimeFlow(encoded: String, timeSeconds: Long): String {
        val digits = timeSeconds.toString().reversed().map { it - '0' }
        val chars = encoded.toCharArray()
        for (pos in chars.indices.reversed()) {
            val idx = pos % digits.size
            val k = abs(if (pos % 2 == 1) pos + digits[idx] * idx else 2 * idx * digits[idx] - pos) % (pos + 1)
            chars[pos] = chars[k].also { chars[k] = chars[pos] }
        }
        return String(chars)
    }

    private suspend fun listAll(uri: String): List<FileDto> {
        val api = apiFactory.value.fileApi(activeBaseUrl())
        val files = mutableListOf<FileDto>()
        var token: String? = null
        do {
            val page = api.list(uri, 100, token).unwrap()
            files += page.files
            token = page.pagination?.nextToken?.ifEmpty { null }
        } while (token != null)
        return files
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    private fun cached(observe: (instanceId: String) -> Flow<List<FileNode>>) =
        sessionStore.session.map { it?.instanceId }.distinctUntilChanged()
            .flatMapLatest { if (it == null) flowOf(emptyList()) else observe(it) }

    private suspend fun <T> apiCall(block: suspend () -> T): T = try {
        withContext(dispatchers.io) { block() }
    } catch (e: IOException) {
        throw CloudreveException.Network(e.message ?: "Network error", e)
    } catch (e: HttpException) {
        throw CloudreveException.Api(e.code(), e.message())
    } catch (e: IllegalArgumentException) {
        throw CloudreveException.Api(-1, e.message ?: "Invalid request")
    }

    private val CloudreveUri.key get() = value.substringBefore('?').trimEnd('/')
}
