package com.alteria.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import com.alteria.app.ui.ChatRoot
import com.alteria.app.ui.LocalTheme
import com.alteria.app.ui.MemoryScreen
import com.alteria.app.ui.ProfileScreen
import com.alteria.app.ui.SettingsScreen
import com.alteria.app.ui.TerminalScreen
import com.alteria.app.ui.TidyReview
import com.alteria.app.ui.isDark

class MainActivity : ComponentActivity() {
    /**
     * The state lives on the Application, so it outlives activity recreation; each access reads it
     * again.
     */
    private val vm: AppState get() = (application as LocalApp).state

    // Notification permission (Android 13+).
    private val askNotifications =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* best-effort */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only a fresh start (no saved state) resets the app state;
        // a recreate keeps it.
        if (savedInstanceState == null) vm.freshStart()
        // This runs after freshStart so that opening the tapped chat is not undone by the reset.
        openChatFrom(intent)                  // notification tap → jump into its chat
        vm.hashCode()                         // touch to ensure init
        // POST_NOTIFICATIONS is a runtime permission only from API 33; below that nothing is
        // requested.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        setContent {
            // Keep the screen on while the agent is working so a plugged-in
            // phone doesn't sleep mid-run. Released automatically when not
            // generating (and FLAG_KEEP_SCREEN_ON dies with the window anyway).
            val agenting = vm.generating && vm.currentChat?.agent == true
            // Keyed on the flag, so the window flag changes only when agent work starts or stops.
            LaunchedEffect(agenting) {
                if (agenting) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            // Match the Android status / navigation bars to the active theme —
            // edge-to-edge on the app's own background.
            LocalTheme(vm.theme) {
                val isDarkTheme = isDark()
                val barArgb = MaterialTheme.colorScheme.background.toArgb()
                // Keyed on both darkness and colour, so the bars are restyled whenever the theme
                // changes. Nothing needs undoing on dispose because the next call replaces the
                // style.
                DisposableEffect(isDarkTheme, barArgb) {
                    // Light style gets the same colour for both scrims, so the bars match the
                    // background whatever the system mode.
                    val style = if (isDarkTheme) SystemBarStyle.dark(barArgb)
                        else SystemBarStyle.light(barArgb, barArgb)
                    enableEdgeToEdge(statusBarStyle = style, navigationBarStyle = style)
                    onDispose {}
                }
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    // System Back: leave the other pages instead of closing the
                    // app. Memory and Profile return to where they were opened
                    // from. Only registered while not on Chat.
                    BackHandler(enabled = vm.screen != Screen.CHAT) {
                        // Terminal goes through closeTerminal instead of a plain screen change.
                        if (vm.screen == Screen.TERMINAL) vm.closeTerminal()
                        else vm.screen = if (vm.screen == Screen.MEMORY || vm.screen == Screen.PROFILE) vm.memoryBack else Screen.CHAT
                    }
                    when (vm.screen) {
                        Screen.CHAT -> ChatRoot(vm)
                        Screen.SETTINGS -> SettingsScreen(vm)
                        Screen.MEMORY -> MemoryScreen(vm)
                        Screen.PROFILE -> ProfileScreen(vm)
                        Screen.TERMINAL -> TerminalScreen(vm)
                    }
                    // Tidy suggestions, shown on top of whichever screen is open.
                    TidyReview(vm)
                }
            }
        }
    }

    // A notification tap while the activity is open lands here, not in onCreate.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openChatFrom(intent)
    }

    /** "Done" notification tap → jump straight into that conversation. */
    private fun openChatFrom(intent: Intent?) {
        val chatId = intent?.getStringExtra("chat") ?: return
        intent.removeExtra("chat")   // consume — never reapply on config change
        // An id with no matching chat is ignored and the current screen stays as it is.
        if (vm.chats.any { it.id == chatId }) {
            vm.openChat(chatId)
            vm.screen = Screen.CHAT
        }
    }

    // App-in-front tracking; clears the "done" notification while the user is here.
    override fun onStart() {
        super.onStart()
        // Marked visible before the sync below, so the overlay sync treats the app as in front.
        Background.appVisible = true
        Background.clearDone(this)
        vm.syncAgentOverlay()
    }

    override fun onStop() {
        // Visibility is set before syncAgentOverlay, here and in onStart, so the sync sees the new
        // foreground state.
        Background.appVisible = false
        vm.syncAgentOverlay()   // show the overlay again if the agent is still working
        super.onStop()
    }
}
