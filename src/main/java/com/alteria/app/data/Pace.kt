package com.alteria.app.data

/**
 * The reference rate: the pace a flat plan budgets for.
 *
 * A monthly price is divided through to a weekly and a per-session budget.
 * Four weeks are counted to a billing month, and twenty-one 5-hour windows
 * to a week; both are planning figures, not exact limits.
 */
object Pace {
    const val SESSIONS_PER_WEEK = 21

    /**
     * 5 hours is 18,000,000 ms; a week is 604,800,000 ms.
     */
    const val SESSION_MS = 5 * 60 * 60 * 1000L
    const val WEEK_MS = 7 * 24 * 60 * 60 * 1000L

    /**
     * The default flat-plan budget.
     */
    const val DEFAULT_MONTHLY = 20.0

    /**
     * Example: a monthly budget of 20.0 gives 5.0 per week.
     */
    fun weekly(monthly: Double): Double = monthly / 4

    /**
     * Example: 5.0 / 21 is about 0.238 per session.
     */
    fun session(monthly: Double): Double = weekly(monthly) / SESSIONS_PER_WEEK
}
