package com.alteria.app.data

import kotlin.ranges.coerceAtLeast

/** Cost meter state for a provider: session, week and month windows. */
data class Meter(
    val provider: Provider,
    val monthly: Double?,
    val session: Window,
    val week: Window,
    val month: Window,
    val estimated: Boolean,
) {
    // Most severe budget state, checked month first, then week, then session.
    val level: Level
        get() = when {
            // The monthly cap trips on reaching it, while week and session trip only when
            // exceeded.
            monthly != null && month.usd >= monthly -> Level.LIMIT
            week.budget != null && week.usd > week.budget -> Level.OVER_WEEK
            session.budget != null && session.usd > session.budget -> Level.OVER_SESSION
            // Near starts at 80% of the session budget, e.g. 4.0 spent of 5.0.
            session.budget != null && session.usd >= session.budget * 0.8 -> Level.NEAR
            else -> Level.OK
        }
    /**
     * Null without a monthly cap; never negative.
     */
    val left: Double? get() = monthly?.let { (it - month.usd).coerceAtLeast(0.0) }
}
