/*
 * Orders pairs by their string label, ignoring case; the first value plays no part.
 */
package com.alteria.app


class LauncherAppsComparator<T> : Comparator<Pair<T, String>> {
    override fun compare(o1: Pair<T, String>, o2: Pair<T, String>): Int =
        o1.second.lowercase().compareTo(o2.second.lowercase())
}
