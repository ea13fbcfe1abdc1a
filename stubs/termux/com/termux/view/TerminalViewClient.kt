/* STAND-IN for the terminal emulator library's TerminalViewClient: only the callbacks this app uses. */
package com.termux.view

interface TerminalViewClient {
    /** A pinch changed the scale by [scale]. */
    fun onScale(scale: Float): Float

    /** Whether the on-screen CTRL is held for the next key. */
    fun readControlKey(): Boolean
}
