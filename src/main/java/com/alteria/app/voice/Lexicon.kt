package com.alteria.app.voice

import android.content.Context

/** The plain English words dictation knows: one lowercase word a line in the asset lexicon.txt. */
object Lexicon {
    @Volatile var words: Set<String>? = null
        private set

    fun load(context: Context): Set<String> = context.assets.open("lexicon.txt").bufferedReader().useLines { lines ->
        lines.map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toHashSet()
    }.also { words = it }
}
