/*
 * Posts one album sync notification under a fixed id, so progress, completion and failure replace
 * each other, and dismiss removes whichever is shown. Text comes from the context that
 * withSavedLanguage returns, while the builder uses the original context.
 */
package com.valrolin.cloudreve.feature.preview

import android.content.*
import androidx.core.app.*
import com.valrolin.cloudreve.core.common.locale.*

class AlbumSyncNotificationController(private val context: Context) {
    private val manager = NotificationManagerCompat.from(context)

    fun showProgress() = post(ongoing = true) { getString(R.string.album_sync_notification_progress) }

    // count both selects the plural form and fills in the number.
    fun showCompleted(count: Int) = post { resources.getQuantityString(R.plurals.album_sync_notification_completed, count, count) }

    fun showFailed() = post { getString(R.string.album_sync_notification_failed) }

    fun dismiss() = manager.cancel(NOTIFICATION_ID)

    private fun post(ongoing: Boolean = false, text: Context.() -> String) {
        val localized = context.withSavedLanguage()
        val title = localized.getString(R.string.album_sync_notification_channel)
        // The channel is created on every post; its name is the localized title and its importance
        // is low.
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW).setName(title).build(),
        )
        val builder = NotificationCompat.Builder(context, CHANNEL_ID).setSmallIcon(android.R.drawable.stat_notify_sync)
        // Only the progress notification is ongoing.
        manager.notify(NOTIFICATION_ID, builder.setContentTitle(title).setContentText(localized.text()).setOngoing(ongoing).build())
    }
}

private const val CHANNEL_ID = "album_sync"
private const val NOTIFICATION_ID = 4101
