/*
 * A string callback that passes each received text, along with the field and dictated-text states,
 * to dictated.
 */
package com.alteria.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

class DictatedWatcher(
    private val field: MutableState<TextFieldValue>,
    private val dictatedText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        dictated(field, dictatedText, text)
    }
}
