package com.alteria.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

object Background {
    const val EXTRA_CHAT = "chat"
    private const val CH_PROGRESS = "progress"
    private const val CH_DONE = "done"
    /**
     * Shared with GenerationService, so update() replaces its foreground notification in place.
     */
    const val PROGRESS_ID = 1
    private const val DONE_ID = 2

    /**
     * Written and read from different threads and the service, hence volatile.
     */
    @Volatile var appVisible = false
    @Volatile var started = false
    @Volatile var stopRequested = false

    fun channels(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CH_PROGRESS, "Replies in progress", NotificationManager.IMPORTANCE_LOW))
        nm.createNotificationChannel(NotificationChannel(CH_DONE, "Finished replies", NotificationManager.IMPORTANCE_DEFAULT))
    }

    fun start(ctx: Context, text: String) {
        // Clear any earlier stop so it can't end this new run as soon as the service starts.
        stopRequested = false
        // Starting the service can throw; failures are ignored.
        runCatching {
            ctx.startForegroundService(Intent(ctx, GenerationService::class.java).putExtra(GenerationService.EXTRA_TEXT, text))
        }
    }

    fun update(ctx: Context, text: String) {
        runCatching { ctx.getSystemService(NotificationManager::class.java).notify(PROGRESS_ID, progress(ctx, text)) }
    }

    fun stop(ctx: Context) {
        stopRequested = true
        // Before the service is running only the flag is set; onStartCommand checks it and stops
        // itself.
        if (started) ctx.stopService(Intent(ctx, GenerationService::class.java))
    }

    fun done(ctx: Context, title: String, text: String, chatId: String? = null) {
        // No finished notice while the app is on screen.
        if (appVisible) return
        val notif = NotificationCompat.Builder(ctx, CH_DONE)
            .setSmallIcon(R.drawable.ic_notify).setContentTitle(title)
            .setContentText(text).setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(openApp(ctx, chatId)).setAutoCancel(true).build()
        runCatching { ctx.getSystemService(NotificationManager::class.java).notify(DONE_ID, notif) }
    }

    fun clearDone(ctx: Context) {
        ctx.getSystemService(NotificationManager::class.java).cancel(DONE_ID)
    }

    /**
     * Ongoing and alert-once, so repeated update() calls change the text silently.
     */
    internal fun progress(ctx: Context, text: String): Notification = NotificationCompat.Builder(ctx, CH_PROGRESS)
        .setSmallIcon(R.drawable.ic_notify).setContentTitle("Pocket Agent").setContentText(text)
        .setOngoing(true).setOnlyAlertOnce(true).setProgress(0, 0, true).setContentIntent(openApp(ctx))
        .addAction(0, "Stop", PendingIntent.getBroadcast(ctx, 1, Intent(ctx, StopReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)).build()

    /**
     * Distinct request codes keep the chat-specific intent apart; with FLAG_UPDATE_CURRENT a
     * shared code would overwrite the other's extras.
     */
    private fun openApp(ctx: Context, chatId: String? = null) = PendingIntent.getActivity(
        ctx, if (chatId == null) 0 else 3,
        Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra(EXTRA_CHAT, chatId),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
}
