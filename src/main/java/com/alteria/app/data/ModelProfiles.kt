package com.alteria.app.data

object ModelProfiles {
    /**
     * Order matters: forModel returns the first match, so more specific profiles must come
     * earlier.
     */
    val all: List<ModelProfile> = listOf(
        ApiProfile,
    )

    /** The first profile that matches; throws if none does. */
    fun forModel(model: RemoteModel): ModelProfile =
        all.first { it.matches(model) }
}
