/*
 * Drives MainActivity through Compose semantics, the way a user would, with a local
 * Anthropic-style server behind it. The base class owns the shared machinery: idle and until pump
 * the main looper and poll for a condition, roots collects every window's Compose root, and node,
 * click and type find an element by visible text or content description and invoke its action.
 * Each subclass calls launch first and then works one screen. launch(withKey = true) stores the
 * server URL and key before the activity is created and waits for a ready connection.
 */
package com.alteria.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.alteria.app.data.KeyVault
import com.alteria.app.data.Provider
import com.alteria.app.data.Store
import com.alteria.app.data.ThemeMode
import com.alteria.stubs.AnthropicStandIn
import com.termux.view.TerminalView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/**
 * MainActivity's screens driven through their semantics, as a user would. One screen job a class:
 * Compose keeps process-wide state that a second activity in the same JVM doesn't get back, and
 * surefire gives each class its own JVM.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // text is measured for real, so lists lay out their rows
abstract class UiTest {
    /**
     * The same application object the activity uses, so the key and URL stored here are the ones
     * it reads.
     */
    protected val app = ApplicationProvider.getApplicationContext<LocalApp>()
    protected val claude = AnthropicStandIn(keys = setOf("good-key"))
    /**
     * A getter, not a stored value, so each use reads the app's current state.
     */
    protected val vm get() = app.state

    /**
     * Stops the view model before closing the server, so nothing is left calling a closed port.
     */
    @After
    fun tearDown() { vm.stop(); claude.close() }

    /** Runs the main looper through the next frames, so that Compose recomposes, and draws the screens (which lays them out). */
    protected fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // Only the first root is drawn, and the 1×1 bitmap is never read. The draw pass matters,
        // not the pixels.
        roots().firstOrNull()?.view?.draw(Canvas(pixel))
    }
    /**
     * Initialized with the instance, before any test calls idle.
     */
    protected val pixel = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

    /**
     * Polls about every 10 ms, pumping the looper each time, and fails after 20 seconds. The error
     * lists every text on screen to show where the UI stopped.
     */
    protected fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; on screen: ${texts()}" }
            Thread.sleep(10)
        }
    }

    /** Every window's Compose root: the activity's, and those of dialogs and menus. */
    protected fun roots(): List<ViewRootForTest> {
        // Reaches the platform's hidden window registry by reflection; mViews holds one root view
        // per open window, so dialogs and menus appear beside the activity.
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
        // Depth-first search that returns the first Compose root inside each window's view tree,
        // or null for windows with none.
        fun find(v: View): ViewRootForTest? = when (v) {
            is ViewRootForTest -> v
            is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return views.mapNotNull(::find)
    }

    /**
     * Merged semantics puts a button's label on the clickable node itself, so a node found by text
     * can be clicked.
     */
    protected fun nodes() = roots().flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
    /**
     * A node's words are its Text entries plus its editable text. A text field therefore matches
     * both its label and what has been typed into it.
     */
    protected fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        config.getOrNull(SemanticsProperties.EditableText)?.text.let { listOfNotNull(it) }
    protected fun texts() = nodes().flatMap { it.texts() }
    /**
     * Content descriptions make icon-only buttons findable by their accessibility label.
     */
    protected fun SemanticsNode.says(s: String) = s in texts() || s in config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    /**
     * Takes the last match. Later windows in the registry, such as a dialog over the activity, and
     * nodes later in the tree win over earlier ones.
     */
    protected fun node(s: String) = nodes().lastOrNull { it.says(s) } ?: error("no \"$s\" on screen: ${texts()}")

    /**
     * The !! throws when the matched node has no click action, which shows that the wrong element
     * was found.
     */
    protected fun click(s: String) { node(s).config[SemanticsActions.OnClick].action!!.invoke(); idle() }
    protected fun type(s: String, text: String) { node(s).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text)); idle() }

    /**
     * Without a key, nothing is stored and the connection wait is skipped, which leaves the app in
     * its no-key state.
     */
    protected fun launch(withKey: Boolean = true) {
        if (withKey) {
            Store(app).setBaseUrl(Provider.ANTHROPIC, claude.url)
            KeyVault(app).set(Provider.ANTHROPIC, "good-key")
        }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        // Later steps assume a live connection, so launch returns only once it is Ready.
        if (withKey) until("the connection") { vm.conn is ConnState.Ready }
    }

}

class KeysUiTest : UiTest() {
    @Test
    fun withoutAKeyTheChatOffersOneAndAKeySavedOnTheKeysPageConnects() {
        launch(withKey = false)
        click("Add an API key")
        assertEquals(SettingsPage.KEYS, vm.settingsPage)
        type("Anthropic API key", "good-key")
        val endpoint = nodes().first { it.says("Custom endpoint") }   // Anthropic's, the first
        endpoint.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(claude.url)); idle()
        // Uses first rather than node(), which would take the last Save. No idle follows, because
        // until pumps the looper itself.
        nodes().first { it.says("Save") }.config[SemanticsActions.OnClick].action!!.invoke()
        until("the connection") { vm.conn is ConnState.Ready }
        assertNotNull(node(KeyVault.mask("good-key")))   // the saved key, shown masked
    }
}

class ComposerUiTest : UiTest() {
    @Test
    fun aTypedMessageShowsTheStandInsReply() {
        launch()
        type("Message", "hello from the composer")
        click("Send")
        // Accepts any reply that begins with "You said: [" and ends with the typed text; whatever
        // lies between is not checked.
        until("the reply") { texts().any { it.startsWith("You said: [") && it.endsWith("hello from the composer") } }
    }
}

class DrawerUiTest : UiTest() {
    @Test
    fun theDrawerOpensAChat() {
        launch()
        // Messages go through the view model directly, and each wait ends when generating turns
        // false.
        vm.send("first chat"); until("a reply") { !vm.generating }
        vm.newChat(); vm.send("second chat"); until("a reply") { !vm.generating }
        // The chat is chosen by its first message, so the order of vm.chats doesn't matter.
        val first = vm.chats.first { it.messages.first().content == "first chat" }
        click("History")
        // The drawer lists chats by title, so clicking first's title should make it current.
        click(first.title)
        assertEquals(first.id, vm.currentChatId)
        until("the chat's reply") { texts().any { it.startsWith("You said:") && it.endsWith("first chat") } }
    }
}

class SettingsUiTest : UiTest() {
    @Test
    fun eachSettingsPageOpensAndItsControlChangesItsSetting() {
        launch()
        vm.openSettings(); idle()
        // Each page is opened from the settings list, checked, and left with Back, so the next
        // call starts from the list again.
        fun page(title: String, check: () -> Unit) { click(title); check(); click("Back") }
        page("Appearance") { click("Dark"); assertEquals(ThemeMode.DARK, vm.theme) }
        page("Model") { click("high"); assertEquals("high", vm.effort); click("Claude Haiku 4.5"); assertEquals("claude-haiku-4-5", vm.activeModel!!.id) }
        page("API keys") { assertNotNull(node("Anthropic API key")) }
        page("Spending") {
            type("Monthly limit", "5")
            // first picks the first "Set" on the spending page.
            nodes().first { it.says("Set") }.config[SemanticsActions.OnClick].action!!.invoke(); idle()
            assertEquals(5.0, vm.monthlyLimit(Provider.ANTHROPIC)!!, 1e-9)
        }
        page("Web search") {
            // One move up is expected to put DuckDuckGo at index 4 of the search order.
            click("Move DuckDuckGo up"); assertEquals(com.alteria.app.net.SearchSource.DUCKDUCKGO, vm.searchOrder[4])
            // The line under the cards follows Anthropic's switch while the page is open.
            fun flip() { node("Anthropic's search").parent!!.children.first { SemanticsProperties.ToggleableState in it.config }.config[SemanticsActions.OnClick].action!!.invoke(); idle() }
            // The caption under the cards changes with the switch while the page stays open: on
            // shows Anthropic's search, off shows DuckDuckGo.
            flip(); assertNotNull(node("With Claude Haiku 4.5: Anthropic's search"))
            flip(); assertNotNull(node("With Claude Haiku 4.5: DuckDuckGo"))
        }
        page("Agent") { click("Approve actions automatically"); assertTrue(vm.agentAutoApprove) }
        // A single click leaves autoLearn false, so the switch must start on.
        page("Memory") { click("Learn automatically"); assertTrue(!vm.autoLearn) }
        page("Voice typing") { assertNotNull(node("Nothing learned yet.")) }
        page("Storage") { click("7 days"); assertEquals(7, vm.keepFilesDays) }
        page("Backup") { assertNotNull(node("Export backup")) }
        page("About") { assertNotNull(node("Version 1.0")) }
        // Back from the settings list itself returns to the chat screen.
        click("Back")
        assertEquals(Screen.CHAT, vm.screen)
    }
}

class MemoryUiTest : UiTest() {
    @Test
    fun memoriesAreAddedAndForgottenAndTheProfileSaved() {
        launch()
        // The screen is set on the view model instead of being navigated to; the idle call lets
        // Compose show it.
        vm.screen = Screen.MEMORY; idle()
        type("e.g. I prefer short answers", "Likes green tea")
        click("Add")
        assertEquals(listOf("Likes green tea"), vm.memories.map { it.text })
        click("Forget")
        assertTrue(vm.memories.isEmpty())
        vm.screen = Screen.PROFILE; idle()
        type("Your name", "Ada")
        click("Done")
        assertEquals("Ada", vm.profile.name)
        // A fresh Store reads the profile back, which proves Done saved it and didn't only change
        // memory.
        assertEquals("Ada", Store(app).loadProfile().name)
    }
}

class TerminalUiTest : UiTest() {
    @Test
    fun theTerminalScreenRunsATypedCommand() {
        launch()
        vm.newTerminal(); idle()
        // Recursive search for the terminal's view inside a window's view tree.
        fun find(v: View): TerminalView? = v as? TerminalView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val view = roots().firstNotNullOf { find(it.view.rootView) }
        // Text goes in through the input connection, as a keyboard would send it. The echoed
        // command line reads typed-$((40+2)), so typed-42 can only come from the shell evaluating
        // it.
        view.onCreateInputConnection(EditorInfo()).commitText("echo typed-\$((40+2))\n", 1)
        until("the command's output") { "typed-42" in view.text.toString() }
        click("Back to chat")
        assertEquals(Screen.CHAT, vm.screen)
    }
}
