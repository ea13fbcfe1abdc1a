/*
 * Adapts a Store into a two-argument function value, so callers needing a function type can get
 * billable-search counts.
 */
package com.alteria.app

import com.alteria.app.data.RemoteModel
import com.alteria.app.data.Store

/** Function reference to [Store.billableSearches]. */
private class BillableSearches(private val store: Store) : (RemoteModel, Long) -> Long {
    override fun invoke(model: RemoteModel, reserved: Long) =
        store.billableSearches(model, reserved)
}
