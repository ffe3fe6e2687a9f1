/*
 * Keeps read access to each image URI across restarts, in list order; an empty list does nothing.
 */
package com.valrolin.cloudreve.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

internal fun takeImageUrisPermission(
    context: Context,
    uris: List<Uri>
) {
    // Each call is wrapped on its own, so a failure for one URI is dropped and the remaining URIs
    // are still tried.
    uris.forEach { uri ->
        runCatching {
            context.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }
    }
}
