/*
 * Fetches one file's details from the active server and maps the response to FileDetails, without
 * touching the local cache.
 */
package com.valrolin.cloudreve.core.data.repository

import com.valrolin.cloudreve.core.data.mapper.toDetails
import com.valrolin.cloudreve.core.domain.model.CloudreveUri
import com.valrolin.cloudreve.core.domain.model.FileDetails
import com.valrolin.cloudreve.core.network.dto.unwrap

internal class FileDetailsLambda(
    private val repository: DefaultCloudreveRepository,
    private val uri: String,
) : suspend () -> FileDetails {
    /**
     * The uri string is parsed before the request is sent, so a bad uri fails before any network
     * call.
     */
    override suspend fun invoke(): FileDetails =
        repository.apiFactory.value.fileApi(repository.activeBaseUrl()).getInfo(CloudreveUri.parse(uri).value)
            .unwrap()
            .toDetails()
}
