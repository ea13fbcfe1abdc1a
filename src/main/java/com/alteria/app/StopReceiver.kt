package com.alteria.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The progress notification's Stop: ends the reply or tidy that runs. */
class StopReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        (context.applicationContext as LocalApp).state.stop()
    }
}
