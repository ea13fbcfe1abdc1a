package com.alteria.app.data

import java.util.Calendar
import java.util.TimeZone

/**
 * Pure derivation of a provider's live meter from its spend ledger.
 *
 * Takes now and a timezone as arguments, so the month boundary and rolling
 * windows do not depend on the wall clock.
 */
object Meters {
    fun compute(
        provider: Provider,
        spends: List<Spend>,
        monthly: Double?,
        now: Long,
        zone: TimeZone = TimeZone.getDefault(),
    ): Meter {
        // The rolling-window walk below relies on this ascending time order to find the last
        // anchor.
        val mine = spends.filter { it.provider == provider }.sortedBy { it.time }

        val cal = Calendar.getInstance(zone).apply { timeInMillis = now }
        // Resetting day, hour, minute, second and millisecond gives midnight on the first of the
        // month in the given zone, not in UTC.
        cal.set(Calendar.DAY_OF_MONTH, 1)
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        val monthStart = cal.timeInMillis
        // Calendar rolls the year over, so a December month ends at midnight on 1 January of the
        // next year; the end is exclusive.
        cal.add(Calendar.MONTH, 1)
        val monthEnd = cal.timeInMillis

        val thisMonth = mine.filter { it.time >= monthStart }

        return Meter(
            provider = provider,
            monthly = monthly,
            session = computeRolling(mine, now, Pace.SESSION_MS, monthly?.let(Pace::session)),
            week = computeRolling(mine, now, Pace.WEEK_MS, monthly?.let(Pace::weekly)),
            month = Window(
                start = monthStart,
                end = monthEnd,
                usd = thisMonth.sumOf { it.usd },
                tokens = thisMonth.sumOf { it.usage.total },
                budget = monthly,
            ),
            estimated = thisMonth.any { it.estimated },
        )
    }

    /**
     * Rolling windows group spends into back-to-back blocks anchored at the
     * time of the first spend after the previous window expired.
     */
    private fun computeRolling(
        sortedSpends: List<Spend>,
        now: Long,
        duration: Long,
        budget: Double?,
    ): Window {
        // Walk spends in time order, anchoring a new window at each spend that
        // falls after the current one expires.
        var windowStart: Long? = null
        for (s in sortedSpends) {
            val ws = windowStart
            // A spend landing exactly at ws + duration opens a new block. With 5-hour blocks,
            // spends at 09:00, 13:00 and 14:30 give blocks starting at 09:00 and 14:30.
            if (ws == null || s.time >= ws + duration) {
                windowStart = s.time
            }
        }
        // The current window is the last block, if `now` still falls inside it.
        val start = windowStart
        // No spends, or a last block that has already expired, means zero spend in the current
        // window.
        if (start == null || now >= start + duration) {
            return Window(now, 0, 0.0, 0, budget)
        }
        val end = start + duration
        // Everything from the last anchor onward belongs to that block, so no upper bound is
        // needed.
        val spends = sortedSpends.filter { it.time >= start }
        return Window(start, end, spends.sumOf { it.usd }, spends.sumOf { it.usage.total }, budget)
    }
}
