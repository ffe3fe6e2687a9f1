/*
 * Requests a download link for one file and turns it into a full address on the active server.
 */
package com.valrolin.cloudreve.core.data.repository

import com.valrolin.cloudreve.core.common.CloudreveException
import com.valrolin.cloudreve.core.domain.model.CloudreveUri
import com.valrolin.cloudreve.core.network.dto.DownloadUrlRequest
import com.valrolin.cloudreve.core.network.dto.unwrap

internal suspend fun DefaultCloudreveRepository.createDownloadUrl(uri: String): String {
    // Read once so the request and the link resolution use the same server.
    val baseUrl = activeBaseUrl()
    val response = apiFactory.value.fileApi(baseUrl).createDownloadUrl(
        DownloadUrlRequest(listOf(CloudreveUri.parse(uri).value)),
    ).unwrap()
    // Only the first returned URL is used, and a missing or blank one falls through to the error
    // below.
    response.urls.firstOrNull()?.url
        ?.takeIf { it.isNotBlank() }
        ?.let { resolveCloudreveUrl(baseUrl, it) }
        ?.let { return it }
    throw CloudreveException.Api(-1, "Cloudreve download url is empty")
}
