/*
 * Three cost tiers, each paired with a fixed human-readable label.
 */
package com.alteria.app.ui

enum class Cost(val label: String) {
    FREE("Free"),
    ALLOWANCE("Free, then paid"),
    PAID("Paid"),
}
