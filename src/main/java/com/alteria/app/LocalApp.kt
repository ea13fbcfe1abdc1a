package com.alteria.app

import android.app.Application

class LocalApp : Application() {
    val state: AppState by lazy { AppState(this) }
    override fun onCreate() {
        super.onCreate()
        // Channels must exist before any notification is posted; recreating an existing one does
        // nothing.
        Background.channels(this)
    }
}
