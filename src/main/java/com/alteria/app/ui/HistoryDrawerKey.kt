/*
 * Maps a list index to the key function applied to that item.
 */
package com.alteria.app.ui

class HistoryDrawerKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
