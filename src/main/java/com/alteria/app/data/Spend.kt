package com.alteria.app.data

/** One recorded reply's cost; [estimated] when no rate was known for the model. */
data class Spend(
    val time: Long,
    val provider: Provider,
    val model: String,
    val usage: Usage,
    val usd: Double,
    val estimated: Boolean = false,
)
