package com.alteria.app.agent

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.alteria.app.LocalApp
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The agent's hands on the phone: reads the active window's nodes, taps, types and scrolls them,
 * draws gestures and takes screenshots. While the agent works and the app is in the background it
 * shows a small overlay with what it does, Allow / Always / Deny for an approval, and Stop.
 */
class PhoneAgentService : AccessibilityService() {

    private var overlay: View? = null

    /** The elements of the last read_screen, by number. */
    private var elements: List<AccessibilityNodeInfo> = emptyList()

    override fun onServiceConnected() {
        instance = this
        (application as? LocalApp)?.state?.onPhoneControl(true)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}
    override fun onInterrupt() {}

    override fun onDestroy() {
        hideOverlay()
        if (instance === this) instance = null
        (application as? LocalApp)?.state?.onPhoneControl(false)
        super.onDestroy()
    }

    /** The package of the app in front, if any. */
    val foreground: String? get() = rootInActiveWindow?.packageName?.toString()

    /** The screen as numbered elements: text, description and what can be done with each. */
    fun readScreen(): String {
        val root = rootInActiveWindow ?: return "The screen can't be read right now."
        val found = ArrayList<AccessibilityNodeInfo>()
        fun walk(n: AccessibilityNodeInfo) {
            if (!n.isVisibleToUser) return
            val label = listOfNotNull(n.text, n.contentDescription).joinToString(" ").trim()
            if (label.isNotEmpty() || n.isClickable || n.isEditable || n.isScrollable) found += n
            for (i in 0 until n.childCount) n.getChild(i)?.let(::walk)
        }
        walk(root)
        elements = found
        if (found.isEmpty()) return "App ${root.packageName}: nothing readable on screen (try a screenshot)."
        return "App ${root.packageName}:\n" + found.mapIndexed { i, n ->
            val what = listOfNotNull(
                "button".takeIf { n.isClickable }, "text field".takeIf { n.isEditable },
                "scrollable".takeIf { n.isScrollable }, "checked".takeIf { n.isChecked },
            ).joinToString(", ")
            "[${i + 1}] " + listOfNotNull(n.text, n.contentDescription).joinToString(" · ").take(120) +
                if (what.isEmpty()) "" else " ($what)"
        }.joinToString("\n")
    }

    private fun element(n: Int): AccessibilityNodeInfo =
        elements.getOrNull(n - 1) ?: throw IllegalArgumentException("No element $n: read the screen first.")

    fun tap(n: Int): Boolean {
        var node: AccessibilityNodeInfo? = element(n)
        while (node != null && !node.isClickable) node = node.parent
        return node?.performAction(AccessibilityNodeInfo.ACTION_CLICK) ?: false
    }

    fun typeText(n: Int, text: String): Boolean = element(n).performAction(
        AccessibilityNodeInfo.ACTION_SET_TEXT,
        Bundle().apply { putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text) },
    )

    fun scroll(n: Int, forward: Boolean): Boolean = element(n).performAction(
        if (forward) AccessibilityNodeInfo.ACTION_SCROLL_FORWARD else AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD,
    )

    /** A straight gesture between two points in pixels; a tap when they are the same. */
    suspend fun gesture(x1: Float, y1: Float, x2: Float, y2: Float, ms: Long): Boolean {
        val path = Path().apply { moveTo(x1, y1); lineTo(x2, y2) }
        val g = GestureDescription.Builder().addStroke(GestureDescription.StrokeDescription(path, 0, ms)).build()
        return suspendCancellableCoroutine { cont ->
            if (!dispatchGesture(g, DispatchOkCallback(cont), null) && cont.isActive) cont.resumeWith(Result.success(false))
        }
    }

    /** The screen's size in pixels. */
    val screen: Rect get() = Rect().also { rootInActiveWindow?.getBoundsInScreen(it) }

    suspend fun screenshot(): Bitmap? = suspendCancellableCoroutine { cont ->
        takeScreenshot(android.view.Display.DEFAULT_DISPLAY, mainExecutor, ScreenshotCallback(cont))
    }

    /** Shows or refreshes the overlay; the buttons of an approval only when [title] is set. */
    fun showOverlay(title: String?, allowAlways: Boolean, onDecide: (AgentDecision) -> Unit, onStop: () -> Unit) {
        hideOverlay()
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.argb(230, 32, 33, 36))
            setPadding(24, 16, 24, 16)
        }
        box.addView(TextView(this).apply { text = title ?: "Pocket Agent is working…"; setTextColor(Color.WHITE) })
        val row = LinearLayout(this)
        fun button(label: String, onClick: () -> Unit) = row.addView(Button(this).apply { text = label; setOnClickListener { onClick() } })
        if (title != null) {
            button("Allow") { onDecide(AgentDecision.ONCE) }
            if (allowAlways) button("Always") { onDecide(AgentDecision.ALWAYS) }
            button("Deny") { onDecide(AgentDecision.DENY) }
        }
        button("Stop") { onStop() }
        box.addView(row)
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL; y = 96 }
        runCatching { getSystemService(WindowManager::class.java).addView(box, params); overlay = box }
    }

    fun hideOverlay() {
        overlay?.let { v -> runCatching { getSystemService(WindowManager::class.java).removeView(v) } }
        overlay = null
    }

    companion object {
        /** The running service, while the user has it switched on. */
        @Volatile var instance: PhoneAgentService? = null
            private set

        /** Packages the agent never operates: this app, the system's settings, UI and installers. */
        val NEVER = setOf(
            "com.alteria.app", "com.android.settings", "com.android.systemui",
            "com.android.packageinstaller", "com.google.android.packageinstaller",
        )
    }
}
