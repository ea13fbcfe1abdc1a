/*
 * STAND-IN for the terminal emulator library's TerminalView: a plain text view that shows its
 * session's transcript in monospace and types keys and IME text into the session. It draws no
 * cursor and interprets no escape sequences. Only the members this app calls.
 */
package com.termux.view

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.ScaleGestureDetector
import android.view.MotionEvent
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.TextView
import com.termux.terminal.TerminalSession

class TerminalView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    @JvmField var mTermSession: TerminalSession? = null
    private var client: TerminalViewClient? = null
    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            client?.onScale(detector.scaleFactor); return true
        }
    })

    init {
        typeface = Typeface.MONOSPACE
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.BLACK)
        gravity = android.view.Gravity.BOTTOM
    }

    fun setTextSize(px: Int) = setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, px.toFloat())

    fun setTerminalViewClient(c: TerminalViewClient) { client = c }

    /** Shows [session]; false when it already was shown. */
    fun attachSession(session: TerminalSession): Boolean {
        if (session === mTermSession) return false
        mTermSession = session
        onScreenUpdated()
        return true
    }

    /** Redraws from the session's transcript; call after the session's text changed. */
    fun onScreenUpdated() {
        // Shows only the last 20,000 characters of the raw transcript, with carriage returns
        // dropped, unlike the library, which draws the emulator's screen grid and its scrollback.
        text = mTermSession?.transcriptText.orEmpty().replace("\r", "").takeLast(MAX_SHOWN)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaler.onTouchEvent(event)
        return super.onTouchEvent(event) || true
    }

    override fun onCheckIsTextEditor() = true

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
        outAttrs.inputType = EditorInfo.TYPE_CLASS_TEXT or EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        return object : BaseInputConnection(this, false) {
            override fun commitText(text: CharSequence, newCursorPosition: Int): Boolean {
                type(text.toString()); return true
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val ctrl = event.isCtrlPressed || client?.readControlKey() == true
        val seq = when (keyCode) {
            // Enter sends a line feed, unlike the library, which sends a carriage return for the
            // pseudo-terminal to translate; the shell reads through a pipe here, so it needs the
            // line feed to end the line.
            KeyEvent.KEYCODE_ENTER -> "\n"
            KeyEvent.KEYCODE_DEL -> "\u007f"
            KeyEvent.KEYCODE_TAB -> "\t"
            KeyEvent.KEYCODE_ESCAPE -> "\u001b"
            KeyEvent.KEYCODE_DPAD_UP -> "\u001b[A"
            KeyEvent.KEYCODE_DPAD_DOWN -> "\u001b[B"
            KeyEvent.KEYCODE_DPAD_RIGHT -> "\u001b[C"
            KeyEvent.KEYCODE_DPAD_LEFT -> "\u001b[D"
            else -> event.unicodeChar.takeIf { it != 0 }?.let { c ->
                if (ctrl && Character.isLetter(c)) (Character.toLowerCase(c) - 'a'.code + 1).toChar().toString()
                else String(Character.toChars(c))
            }
        } ?: return super.onKeyDown(keyCode, event)
        type(seq)
        return true
    }

    private fun type(s: String) { mTermSession?.write(s) }

    private companion object { const val MAX_SHOWN = 20_000 }
}
