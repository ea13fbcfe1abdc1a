package com.alteria.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Same forwarding as DictatedWatcher: each text goes to dictated() with both states.
 */
class DictatedWatcher2(
    private val field: MutableState<TextFieldValue>,
    private val dictatedText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        dictated(field, dictatedText, text)
    }
}
