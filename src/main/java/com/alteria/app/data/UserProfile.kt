package com.alteria.app.data

/** Who the owner is. */
data class UserProfile(
    val name: String = "",            // display name
    val about: String = "",           // free text about the owner
    val instructions: String = "",    // free text: how the agent should behave
)
