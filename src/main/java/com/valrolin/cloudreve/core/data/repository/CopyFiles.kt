/*
 * Copies a batch of files into a target folder through the file API, then reloads that folder.
 */
package com.valrolin.cloudreve.core.data.repository

import com.valrolin.cloudreve.core.domain.model.CloudreveUri
import com.valrolin.cloudreve.core.network.dto.MoveCopyFileRequest
import com.valrolin.cloudreve.core.network.dto.unwrapUnit

internal suspend fun DefaultCloudreveRepository.copyFiles(
    uris: List<CloudreveUri>,
    target: CloudreveUri,
) {
    apiFactory.value.fileApi(activeBaseUrl())
        .copy(MoveCopyFileRequest(uris.map { it.value }, target.value)).unwrapUnit()
    // Refreshes the target, not the sources, since only the target gains new entries.
    refreshFiles(target)
}
