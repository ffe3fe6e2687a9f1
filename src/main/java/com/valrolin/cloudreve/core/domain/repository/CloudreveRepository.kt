package com.valrolin.cloudreve.core.domain.repository

import com.valrolin.cloudreve.core.domain.model.*
import kotlinx.coroutines.flow.*

interface CloudreveRepository {
    /** Whether a session is stored; emits on every sign-in and sign-out. */
    fun activeSession(): Flow<Boolean>

    /** Signs in; twoFactorCode is sent only when the server asks for it (code 203). */
    suspend fun signIn(serverUrl: String, email: String, password: String, twoFactorCode: String?)

    suspend fun signOut()

    /** The cached children of folder, kept up to date by refreshFiles. */
    fun observeFiles(folder: CloudreveUri): Flow<List<FileNode>>

    /** Lists folder on the server (all pages) and replaces its cached children. */
    suspend fun refreshFiles(folder: CloudreveUri)

    suspend fun createThumbnailUrl(uri: CloudreveUri): String

    suspend fun createFolder(parent: CloudreveUri, name: String)

    suspend fun createFile(parent: CloudreveUri, name: String)

    suspend fun deleteFiles(uris: List<CloudreveUri>)

    suspend fun moveFiles(uris: List<CloudreveUri>, target: CloudreveUri)

    suspend fun copyFilesTo(uris: List<CloudreveUri>, target: CloudreveUri)

    suspend fun getDownloadUrl(uri: CloudreveUri): String

    suspend fun fileDetails(uri: CloudreveUri): FileDetails

    suspend fun shareFiles(uris: List<CloudreveUri>): ShareLink

    /** The cached images of the whole drive. */
    fun observeCachedImages(): Flow<List<FileNode>>

    /** Searches the whole drive for images (category=image, all pages) and replaces the image cache. */
    suspend fun syncImages(): List<FileNode>
}
