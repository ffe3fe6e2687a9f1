/*
 * Moves a batch of files into a target folder on the active server, then refreshes that folder's
 * cached listing.
 */
package com.valrolin.cloudreve.core.data.repository

import com.valrolin.cloudreve.core.domain.model.CloudreveUri
import com.valrolin.cloudreve.core.network.dto.MoveCopyFileRequest
import com.valrolin.cloudreve.core.network.dto.unwrapUnit

internal class MoveFilesLambda(
    private val repository: DefaultCloudreveRepository,
    private val uris: List<CloudreveUri>,
    private val target: CloudreveUri,
) : suspend () -> Unit {
    override suspend fun invoke() {
        repository.apiFactory.value.fileApi(repository.activeBaseUrl())
            .move(MoveCopyFileRequest(uris = uris.map { it.value }, dst = target.value))
            .unwrapUnit()
        // Only the target folder is refreshed here, not the folders the files came from.
        repository.refreshFiles(target)
    }
}
