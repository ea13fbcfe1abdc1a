/*
 * Key function that ignores its item and always returns null.
 */
package com.alteria.app.ui

object HistoryDrawerNullKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
