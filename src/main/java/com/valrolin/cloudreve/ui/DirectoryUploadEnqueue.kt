/*
 * Takes persistable read access to a picked directory on the IO dispatcher, then passes the source
 * string to the enqueue callback.
 */
package com.valrolin.cloudreve.ui

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun enqueueDirectoryUpload(
    sourceUri: String,
    uri: Uri,
    context: Context,
    onEnqueueDirectoryUpload: (String) -> Unit
) {
    withContext(Dispatchers.IO) {
        takeDirectoryUriPermission(context, uri)
    }
    // Runs even if the grant failed, because the returned Result is not checked.
    onEnqueueDirectoryUpload(sourceUri)
}
