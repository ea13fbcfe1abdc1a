/*
 * Shows a full-screen terminal for the chat whose id AppState holds, hosting a Termux TerminalView
 * through AndroidView and binding it to the AgentTerminal that Terminals returns for that chat.
 * The top bar shows the agent's status while it is generating for this chat, with stop and
 * new-terminal actions. Under the emulator, a scrolling strip of extra keys either dispatches key
 * codes through the view or writes literal text to the session. A sticky CTRL flag is shared
 * between the strip, which toggles it, and the ViewClient, which reads and clears it. Every
 * control outside the emulator is made non-focusable, so keyboard focus stays with the emulator.
 */
package com.alteria.app.ui

import android.view.KeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.alteria.app.AppState
import com.alteria.app.agent.AgentTerminal
import com.alteria.app.agent.Terminals
import com.termux.view.TerminalView

/** A key in the extra-keys strip. */
private sealed class Key {
    /**
     * Text drawn on the key cap; for Text keys it matches the characters sent, but the two are
     * kept separately.
     */
    abstract val label: String

    /**
     * The code is sent as a down event and then an up event, so one tap makes one full key press.
     */
    data class Code(override val label: String, val code: Int) : Key()   // special keys by KeyEvent code
    data class Text(override val label: String, val text: String) : Key() // literal characters
}

/**
 * Display order of the strip after the CTRL cap, which ExtraKeys always puts first.
 */
private val KEYS = listOf(
    Key.Code("ESC", KeyEvent.KEYCODE_ESCAPE),
    Key.Code("TAB", KeyEvent.KEYCODE_TAB),
    Key.Code("←", KeyEvent.KEYCODE_DPAD_LEFT),
    Key.Code("↓", KeyEvent.KEYCODE_DPAD_DOWN),
    Key.Code("↑", KeyEvent.KEYCODE_DPAD_UP),
    Key.Code("→", KeyEvent.KEYCODE_DPAD_RIGHT),
    Key.Text("-", "-"),
    Key.Text("/", "/"),
    Key.Text("|", "|"),
    Key.Text("~", "~"),
    Key.Text("$", "$"),
    Key.Text("*", "*"),
    Key.Text(">", ">"),
    Key.Text("&", "&"),
    Key.Text(";", ";"),
    Key.Code("HOME", KeyEvent.KEYCODE_MOVE_HOME),
    Key.Code("END", KeyEvent.KEYCODE_MOVE_END),
    Key.Code("PGUP", KeyEvent.KEYCODE_PAGE_UP),
    Key.Code("PGDN", KeyEvent.KEYCODE_PAGE_DOWN),
)

/**
 * The terminal emulator for [AppState.terminalChatId], bound to that chat's
 * [AgentTerminal]. A status line shows what the agent is doing while it works.
 */
@Composable
fun TerminalScreen(vm: AppState) {
    // When no chat is chosen for the terminal nothing is drawn, so the code below can rely on a
    // non-null chatId.
    val chatId = vm.terminalChatId ?: return
    val context = LocalContext.current
    // Keyed on chatId: the same terminal object survives recompositions, and a different chat id
    // fetches that chat's terminal.
    val terminal = remember(chatId) { Terminals.get(context, chatId) }
    // Null if the id is not in the chat list; the status line then falls back to an empty title.
    val chat = vm.chats.firstOrNull { it.id == chatId }
    // Set by the CTRL cap and read-and-cleared by consumeCtrl, so one CTRL tap applies to just the
    // next key the view handles.
    var ctrlSticky by remember { mutableStateOf(false) }
    // Filled in by the factory so the extra keys can reach the view; until then taps on the strip
    // do nothing.
    var tvRef by remember { mutableStateOf<TerminalView?>(null) }
    val density = LocalDensity.current
    // Font size is kept in pixels and starts at 13sp converted with the current density; pinch
    // scaling rewrites it.
    var fontPx by remember { mutableStateOf(with(density) { 13.sp.toPx() }) }
    // True only when generation is running for this same chat; generation in another chat leaves
    // the status line and the stop button out.
    val agentWorking = vm.generating && vm.currentChatId == chatId

    // The system back action closes the terminal the same way as the top-bar arrow.
    BackHandler { vm.closeTerminal() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("Terminal", maxLines = 1)
                        // Live status: what the agent is doing if it is running, otherwise
                        // the chat name.
                        Text(
                            text = when {
                                // When the agent has no status text yet, a fixed placeholder is
                                // shown.
                                agentWorking -> vm.agentStatus ?: "Agent working…"
                                else -> chat?.title ?: ""
                            },
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                },
                navigationIcon = {
                    IconButton(
                        onClick = { vm.closeTerminal() },
                        modifier = Modifier.focusProperties { canFocus = false },
                    ) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Back to chat") }
                },
                actions = {
                    if (agentWorking) {
                        // Interrupt the agent.
                        IconButton(
                            onClick = { vm.stop() },
                            modifier = Modifier.focusProperties { canFocus = false },
                        ) { Icon(Icons.Outlined.Stop, "Stop agent") }
                    }
                    // Start a new terminal.
                    IconButton(
                        onClick = { vm.newTerminal() },
                        modifier = Modifier.focusProperties { canFocus = false },
                    ) { Icon(Icons.Outlined.Refresh, "New terminal") }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surfaceContainer,
                ),
            )
        },
        containerColor = Color.Black,
    ) { pad ->
        Column(
            Modifier.padding(pad).fillMaxSize()
                .navigationBarsPadding()
                .imePadding(),
        ) {
            // The factory builds and binds the view once per creation; update runs on later
            // recompositions and onRelease unbinds it.
            AndroidView(
                factory = { ctx ->
                    TerminalView(ctx, null).apply {
                        // setTextSize takes whole pixels, so the value is truncated; for example
                        // 27.9 px becomes 27.
                        setTextSize(fontPx.toInt())
                        setFocusable(true)
                        setFocusableInTouchMode(true)
                        setKeepScreenOn(true)
                        // consumeCtrl returns the current flag and then resets it. onScale
                        // multiplies the font by the pinch factor and clamps it; at density 2 with
                        // font scale 1 the range is 16 to 56 px, so 50 px pinched by 1.5 gives 75,
                        // which is clamped to 56.
                        setTerminalViewClient(
                            ViewClient(
                                ctx = ctx,
                                view = this,
                                consumeCtrl = { ctrlSticky.also { ctrlSticky = false } },
                                // Pinch-to-zoom the font, clamped to a legible range.
                                onScale = { mult ->
                                    fontPx = (fontPx * mult)
                                        .coerceIn(
                                            with(density) { 8.sp.toPx() },
                                            with(density) { 28.sp.toPx() },
                                        )
                                    setTextSize(fontPx.toInt())
                                },
                            ),
                        )
                        // Connects this new view to the chat's terminal; onRelease undoes it with
                        // detach when the view leaves composition.
                        terminal.attach(this)
                        // Give the emulator keyboard focus.
                        post { requestFocus() }
                        // Stored only after the view is set up and attached, so the extra keys
                        // never reach an unbound view.
                        tvRef = this
                    }
                },
                modifier = Modifier.weight(1f).fillMaxWidth().background(Color.Black),
                update = { v ->
                    // Rebind if the view is not showing this terminal's session.
                    if (v.mTermSession !== terminal.session) {
                        // The identity check finds a view still showing an earlier session, for
                        // example after terminal.session has changed, and binds it to the current
                        // one.
                        terminal.attach(v)
                    }
                    // Keep keyboard focus on the emulator.
                    if (!v.hasFocus()) v.post { v.requestFocus() }
                },
                onRelease = { v -> terminal.detach(v) },
            )
            // The CTRL cap toggles the sticky flag rather than sending a key, and its highlighted
            // state shows whether the next key will get CTRL.
            ExtraKeys(
                ctrl = ctrlSticky,
                onCtrl = { ctrlSticky = !ctrlSticky },
                onKey = { key ->
                    tvRef?.let { view ->
                        // Codes go through the view's key handling; text goes straight to the shell.
                        when (key) {
                            is Key.Code -> {
                                // Dispatching through the view lets its key handling and client,
                                // including the CTRL check, treat the press like a hardware key.
                                view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key.code))
                                view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key.code))
                            }
                            is Key.Text -> terminal.session.write(key.text)
                        }
                        // Returns focus to the emulator after a strip tap.
                        view.requestFocus()
                    }
                },
            )
        }
    }
}

/**
 * Horizontal scrolling lets the single row hold every cap however narrow the screen is.
 */
@Composable
private fun ExtraKeys(
    ctrl: Boolean,
    onCtrl: () -> Unit,
    onKey: (Key) -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(scheme.surfaceContainer)
            .horizontalScroll(rememberScrollState())
            .padding(4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // CTRL is the only cap whose on state can be true; every key from KEYS is drawn with on
        // set to false.
        KeyCap(scheme, "CTRL", on = ctrl, onClick = onCtrl)
        // Each cap's click hands its own Key to onKey, which decides between code dispatch and a
        // text write.
        KEYS.forEach { key -> KeyCap(scheme, key.label, on = false, onClick = { onKey(key) }) }
    }
}

/**
 * Caps are at least 44dp wide, so one-character labels such as "~" still give a usable touch
 * target, and their height is fixed at 38dp; the on state swaps to the primary color pair.
 */
@Composable
private fun KeyCap(scheme: ColorScheme, label: String, on: Boolean, onClick: () -> Unit) {
    // The keys never take focus, so keyboard focus stays on the terminal.
    Box(
        Modifier
            .padding(2.dp)
            .widthIn(min = 44.dp)
            .height(38.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (on) scheme.primary else scheme.surfaceContainerHighest)
            .focusProperties { canFocus = false }
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // A monospace font matches the glyphs the terminal itself draws.
        Text(
            text = label,
            color = if (on) scheme.onPrimary else scheme.onSurface,
            fontFamily = FontFamily.Monospace,
            fontSize = 14.sp,
            modifier = Modifier.padding(horizontal = 8.dp),
        )
    }
}
