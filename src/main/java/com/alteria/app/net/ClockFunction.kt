package com.alteria.app.net

/** Wall-clock source: System.currentTimeMillis as a function value. */
internal object ClockFunction : () -> Long {
    /**
     * Returns epoch milliseconds from the wall clock, which can jump if the device time changes.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
