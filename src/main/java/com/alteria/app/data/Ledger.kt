package com.alteria.app.data

import android.content.Context
import java.io.File
import org.json.JSONObject

/** The spend log: one JSON line per recorded reply in filesDir/spend.jsonl. */
class Ledger(context: Context) {
    private val file = File(context.filesDir, "spend.jsonl")

    /** Every readable entry, oldest first; unreadable lines are skipped. */
    @Synchronized
    fun all(): List<Spend> = if (!file.exists()) emptyList() else file.readLines().mapNotNull { line ->
        runCatching {
            val o = JSONObject(line)
            val u = o.getJSONObject("usage")
            Spend(
                o.getLong("time"), Provider.valueOf(o.getString("provider")), o.optString("model"),
                Usage(u.optLong("in"), u.optLong("cr"), u.optLong("cw"), u.optLong("out"), u.optLong("ws")),
                o.getDouble("usd"), o.optBoolean("estimated"),
            )
        }.getOrNull()
    }

    @Synchronized
    fun add(s: Spend) {
        val u = s.usage
        file.appendText(
            JSONObject().put("time", s.time).put("provider", s.provider.name).put("model", s.model)
                .put("usage", JSONObject().put("in", u.input).put("cr", u.cachedRead).put("cw", u.cacheWrite)
                    .put("out", u.output).put("ws", u.webSearches))
                .put("usd", s.usd).put("estimated", s.estimated).toString() + "\n"
        )
    }
}
