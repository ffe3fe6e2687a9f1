package com.valrolin.cloudreve.core.domain.repository

import com.valrolin.cloudreve.core.domain.model.*
import kotlinx.coroutines.flow.*

interface CloudreveRepository {
    fun activeSession(): Flow<Boolean>

    suspend fun signIn(serverUrl: String, email: String, password: String, twoFactorCode: String?)

    suspend fun signOut()

    fun observeFiles(folder: CloudreveUri): Flow<List<FileNode>>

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

    fun observeCachedImages(): Flow<List<FileNode>>

    suspend fun syncImages(): List<FileNode>
}
