/*
 * Collects interactions: when a drag starts, it passes false to setFollow for the follow state,
 * and other interactions, including drag stops and cancels, change nothing.
 */
package com.alteria.app.ui

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

class FollowDragCollector(
    private val follow: MutableState<Boolean>,
) : FlowCollector<Interaction> {
    override suspend fun emit(interaction: Interaction) {
        if (interaction is DragInteraction.Start) setFollow(follow, false)
    }
}
