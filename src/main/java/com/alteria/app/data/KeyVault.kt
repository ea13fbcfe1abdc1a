package com.alteria.app.data

import android.content.Context

/** The user's API keys, one per provider, in the app's private preferences file "vault". */
class KeyVault(context: Context) {
    private val prefs = context.getSharedPreferences("vault", Context.MODE_PRIVATE)

    fun get(p: Provider): String? = prefs.getString(p.name, null)?.takeIf { it.isNotBlank() }
    fun set(p: Provider, key: String) = prefs.edit().putString(p.name, key.trim()).apply()
    fun has(p: Provider): Boolean = get(p) != null
    fun remove(p: Provider) = prefs.edit().remove(p.name).apply()

    companion object {
        /** The key with all but its first and last four characters hidden. */
        fun mask(key: String): String =
            if (key.length <= 8) "•".repeat(key.length) else key.take(4) + "…" + key.takeLast(4)
    }
}
