/*
 * Creates a file or folder under a parent on the server, caches the node the server returns, and
 * then refreshes the parent's listing.
 */
package com.valrolin.cloudreve.core.data.repository

import com.valrolin.cloudreve.core.data.mapper.toDomain
import com.valrolin.cloudreve.core.data.mapper.toEntity
import com.valrolin.cloudreve.core.domain.model.CloudreveUri
import com.valrolin.cloudreve.core.network.dto.CreateFileRequest
import com.valrolin.cloudreve.core.network.dto.unwrapNullable

internal suspend fun DefaultCloudreveRepository.createFileSystemNode(
    parentUri: CloudreveUri,
    name: String,
    type: String,
) {
    // Read before the request so the cached row is tagged with the instance that made it.
    val instanceId = activeInstanceId()
    val uri = parentUri.child(name)
    apiFactory.value.fileApi(activeBaseUrl())
        .create(CreateFileRequest(uri = uri.value, type = type)).unwrapNullable()?.let {
            // Cache the created node right away, before the full refresh below.
            fileDao.value.upsertAll(listOf(it.toDomain(parentUri).toEntity(instanceId)))
        }
    // Runs even when the server returns no node, so the parent listing still catches up.
    refreshFiles(parentUri)
}
