/*
 * Collects booleans: on each false value, if listState.atBottom(bottomSlackPx) holds, it passes
 * true to setFollow for the follow state, and true values are ignored.
 */
package com.alteria.app.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

class FollowBottomCollector(
    private val listState: LazyListState,
    private val bottomSlackPx: Int,
    private val follow: MutableState<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value && listState.atBottom(bottomSlackPx)) setFollow(follow, true)
    }
}
