/*
 * Holds spend for a time window, measured against an optional budget.
 */
package com.alteria.app.data

/** Spend window. */
data class Window(
    val start: Long,
    val end: Long,          // 0 while inactive
    val usd: Double,
    val tokens: Long,
    val budget: Double?,
) {
    /**
     * A null or non-positive budget yields 0; for example, 5 spent of 20 gives 0.25.
     */
    val frac: Float get() = if (budget == null || budget <= 0) 0f else (usd / budget).toFloat()
    val active: Boolean get() = end > 0
}
