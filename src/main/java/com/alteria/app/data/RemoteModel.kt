package com.alteria.app.data

/** A model a provider lists for the user's key. */
data class RemoteModel(
    val provider: Provider,
    val id: String,
    val displayName: String = id,
    val vision: Boolean = true,
    val tools: Boolean = true,
    val maxContext: Int? = null,
    val maxOutput: Int? = null,
) {
    /** Unique across providers: two providers may list the same id. */
    val key: String get() = "${provider.name}:$id"
}
