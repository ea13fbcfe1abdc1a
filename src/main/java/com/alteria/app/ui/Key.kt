package com.alteria.app.ui

/**
 * Sealed: a key either carries text or an integer code, always with a label.
 */
private sealed class Key(val label: String) {
    class Text(label: String, val text: String) : Key(label)
    class Code(label: String, val code: Int) : Key(label)
}
