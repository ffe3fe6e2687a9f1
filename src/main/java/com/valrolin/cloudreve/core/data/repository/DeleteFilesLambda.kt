/*
 * Deletes a batch of files on the active server, then removes the same uris from the active
 * instance's cached file rows.
 */
package com.valrolin.cloudreve.core.data.repository

import com.valrolin.cloudreve.core.domain.model.CloudreveUri
import com.valrolin.cloudreve.core.network.dto.BatchFileRequest
import com.valrolin.cloudreve.core.network.dto.unwrapUnit

internal class DeleteFilesLambda(
    private val repository: DefaultCloudreveRepository,
    private val uris: List<CloudreveUri>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val instanceId = repository.activeInstanceId()
        repository.apiFactory.value.fileApi(repository.activeBaseUrl())
            .delete(BatchFileRequest(uris = uris.map { it.value }))
            .unwrapUnit()
        // This runs only if the request and unwrapUnit return without throwing, so a failed delete
        // leaves the cached rows in place.
        repository.fileDao.value.deleteByUris(instanceId, uris.map { it.value })
    }
}
