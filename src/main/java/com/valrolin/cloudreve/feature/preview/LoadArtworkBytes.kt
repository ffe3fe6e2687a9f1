/*
 * Fetches the track's thumbnail through the authenticated client and returns its bytes. It returns
 * null on any exception, a non-success status, or a missing or oversized body.
 */
package com.valrolin.cloudreve.feature.preview

import com.valrolin.cloudreve.core.domain.model.CloudreveUri
import okhttp3.Request

internal suspend fun MusicPlayerViewModel.loadArtworkBytes(uri: CloudreveUri): ByteArray? {
    // runCatching turns network and read exceptions into a null result.
    return runCatching {
        val response =
            authenticatedClient.newCall(
                Request.Builder().url(repository.createThumbnailUrl(uri)).build(),
            ).execute()
        response.use {
            if (!it.isSuccessful) return@runCatching null
            val bytes = it.body?.bytes()
            // Artwork that is empty or larger than 2 MiB is ignored.
            if (bytes == null || bytes.isEmpty() || bytes.size > 2 * 1024 * 1024) null else bytes
        }
    }.getOrNull()
}
