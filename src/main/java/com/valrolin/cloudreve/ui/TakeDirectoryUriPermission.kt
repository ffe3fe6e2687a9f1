/*
 * Asks the content resolver to keep read access to one URI across restarts, and returns any thrown
 * exception as a failed Result instead of throwing, such as a SecurityException when the URI has
 * no persistable grant.
 */
package com.valrolin.cloudreve.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

internal fun takeDirectoryUriPermission(
    context: Context,
    uri: Uri
): Result<Unit> = runCatching {
    context.contentResolver.takePersistableUriPermission(
        uri,
        Intent.FLAG_GRANT_READ_URI_PERMISSION
    )
}
