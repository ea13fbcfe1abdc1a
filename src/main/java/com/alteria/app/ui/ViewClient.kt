package com.alteria.app.ui

import android.content.Context
import com.termux.view.TerminalView
import com.termux.view.TerminalViewClient

/** The terminal view's client: pinch zooms the font, the on-screen CTRL applies to the next key. */
class ViewClient(
    private val ctx: Context,
    private val view: TerminalView,
    private val consumeCtrl: () -> Boolean,
    private val onScale: (Float) -> Unit,
) : TerminalViewClient {
    override fun onScale(scale: Float): Float { onScale.invoke(scale); return 1f }
    override fun readControlKey(): Boolean = consumeCtrl()
}
