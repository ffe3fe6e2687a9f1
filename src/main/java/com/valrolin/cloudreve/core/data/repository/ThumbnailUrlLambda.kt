/*
 * Requests a file's thumbnail url from the active server, decodes it when needed, resolves it
 * against the base url, saves it on the cached file row and returns it.
 */
package com.valrolin.cloudreve.core.data.repository

import com.valrolin.cloudreve.core.common.CloudreveException
import com.valrolin.cloudreve.core.domain.model.CloudreveUri
import com.valrolin.cloudreve.core.network.dto.unwrap

internal class ThumbnailUrlLambda(
    private val repository: DefaultCloudreveRepository,
    private val uri: String,
) : suspend () -> String {
    override suspend fun invoke(): String {
        // The base url and instance id are read once, so the request, the url resolution and the
        // cache write all use the same instance.
        val baseUrl = repository.activeBaseUrl()
        val instanceId = repository.activeInstanceId()
        val parsedUri = CloudreveUri.parse(uri).value
        return repository.apiFactory.value.fileApi(baseUrl).getThumbnail(parsedUri).unwrap()
            .let { body ->
                val raw = body.url?.takeIf { it.isNotBlank() }
                    ?: throw CloudreveException.Api(-1, "Cloudreve thumbnail url is empty")
                // Obfuscated urls are decoded when possible; on failure the raw url is used.
                val decoded = if (body.obfuscated == true &&
                    repository.shouldDecodeCloudreveTimeFlowString(raw)
                ) {
                    runCatching { repository.decodeCloudreveTimeFlowString(raw) }.getOrDefault(raw)
                } else {
                    raw
                }
                val absolute = repository.resolveCloudreveUrl(baseUrl, decoded)
                // The cache write finishes before the url is returned, so the caller only gets
                // urls that have already been stored.
                repository.fileDao.value.updateThumbnailUrl(instanceId, parsedUri, absolute)
                absolute
            }
    }
}
