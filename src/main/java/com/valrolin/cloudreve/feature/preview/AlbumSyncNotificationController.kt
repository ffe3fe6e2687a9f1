package com.valrolin.cloudreve.feature.preview

import android.*
import android.content.*
import android.content.pm.*
import android.os.*
import androidx.core.app.*
import androidx.core.content.*
import com.valrolin.cloudreve.core.common.locale.*

/** The album scan's progress, result and failure; silent while notifications are not granted. */
class AlbumSyncNotificationController(private val context: Context) {
    private val manager = NotificationManagerCompat.from(context)

    fun showProgress() = post(R.string.album_sync_notification_title, ongoing = true) {
        getString(R.string.album_sync_notification_progress)
    }

    fun showCompleted(count: Int) = post(R.string.album_sync_notification_title) {
        resources.getQuantityString(R.plurals.album_sync_notification_completed, count, count)
    }

    fun showFailed() = post(R.string.album_sync_notification_failed) { getString(R.string.album_sync_notification_failed_message) }

    fun dismiss() = manager.cancel(NOTIFICATION_ID)

    private fun post(title: Int, ongoing: Boolean = false, text: Context.() -> String) {
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        val localized = context.withSavedLanguage()
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(localized.getString(R.string.album_sync_notification_channel))
                .setDescription(localized.getString(R.string.album_sync_notification_channel_description))
                .build(),
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(localized.getString(title))
            .setContentText(localized.text())
            .setProgress(0, 0, ongoing)
            .setOngoing(ongoing)
            .setOnlyAlertOnce(true)
            .build()
        runCatching { manager.notify(NOTIFICATION_ID, notification) }
    }

    private companion object {
        const val CHANNEL_ID = "album_sync"
        const val NOTIFICATION_ID = 4101
    }
}
