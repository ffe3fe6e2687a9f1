/*
 * Creates one share link covering all given URIs and copies the server's reply into a ShareLink.
 */
package com.valrolin.cloudreve.core.data.repository

import com.valrolin.cloudreve.core.domain.model.CloudreveUri
import com.valrolin.cloudreve.core.domain.model.ShareLink
import com.valrolin.cloudreve.core.network.dto.CreateShareRequest
import com.valrolin.cloudreve.core.network.dto.unwrap

internal suspend fun DefaultCloudreveRepository.createShare(uris: List<CloudreveUri>): ShareLink {
    val response = apiFactory.value.shareApi(activeBaseUrl())
        .createShare(CreateShareRequest(uris.map { it.value })).unwrap()
    // Fields are copied one to one, and nothing is cached or refreshed here.
    return ShareLink(
        id = response.id,
        url = response.url,
        password = response.password,
        expires = response.expires,
    )
}
