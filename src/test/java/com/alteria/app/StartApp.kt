/*
 * Starts the app under Robolectric against two local HTTP servers, waits until it reports a ready
 * connection, then draws the activity's window into target/start.png. The Anthropic base URL,
 * search URL and key are written before the activity is built, so the app finds them on its first
 * start.
 */
package com.alteria.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.alteria.app.data.KeyVault
import com.alteria.app.data.Provider
import com.alteria.app.data.Store
import com.alteria.stubs.AnthropicStandIn
import com.alteria.stubs.SearxStandIn
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): the app on Robolectric, its host here, as Android starts it, LocalApp and
 * then MainActivity, with the stand-ins' URLs entered where the app's settings keep them. Saves
 * the screen to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val searx = SearxStandIn()
        val claude = AnthropicStandIn(keys = setOf("stand-in-key"), searx = searx)
        val app = ApplicationProvider.getApplicationContext<LocalApp>()
        Store(app).apply { setBaseUrl(Provider.ANTHROPIC, claude.url); searxUrl = searx.url }
        KeyVault(app).set(Provider.ANTHROPIC, "stand-in-key")
        // setup() takes the activity through its start-up lifecycle and makes it visible, so the
        // decor view has a measured size for the bitmap below.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val end = System.currentTimeMillis() + 20_000
        // Queued main-thread work is drained every 20 ms until the state is Ready. After 20
        // seconds the screen is saved anyway, and the printed state shows how far it got.
        while (app.state.conn !is ConnState.Ready && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        val view = activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        val out = File("target/start.png")
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Started: ${app.state.conn}; screen saved to $out")
        claude.close(); searx.close()
    }
}
