package com.alteria.app

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.ServiceCompat

class GenerationService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Must run soon after startForegroundService or the system treats the service as failed.
        ServiceCompat.startForeground(this, Background.PROGRESS_ID,
            Background.progress(this, intent?.getStringExtra(EXTRA_TEXT) ?: "Thinking…"),
            if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0)
        Background.started = true
        // Stop was requested before the service got started; honor it now.
        if (Background.stopRequested) stopSelf()
        // If killed, the service is not recreated.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Lets stop() skip stopService once the service is gone.
        Background.started = false
        super.onDestroy()
    }

    companion object {
        const val EXTRA_TEXT = "text"
    }
}
