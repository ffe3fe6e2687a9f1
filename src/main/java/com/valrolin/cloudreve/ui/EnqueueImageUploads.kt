/*
 * Takes persistable read access to each picked image on the IO dispatcher, then passes the source
 * strings to the enqueue callback once every grant has been attempted.
 */
package com.valrolin.cloudreve.ui

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun enqueueImageUploads(
    sourceUris: List<String>,
    uris: List<Uri>,
    context: Context,
    onEnqueueUploads: (List<String>) -> Unit
) {
    withContext(Dispatchers.IO) {
        takeImageUrisPermission(context, uris)
    }
    onEnqueueUploads(sourceUris)
}
