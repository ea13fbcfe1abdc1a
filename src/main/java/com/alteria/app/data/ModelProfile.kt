package com.alteria.app.data

/**
 * Per-model adaptation applied by this client.
 */
interface ModelProfile {
    /**
     * Implementations must supply the name, notes, matches and sampling; the addendum and history
     * content have defaults.
     */
    val name: String

    /**
     * What this does, in user words.
     */
    val notes: String

    /** False for any model this does not apply to. */
    fun matches(model: RemoteModel): Boolean

    /** Text added to the system prompt; null for none. */
    val systemAddendum: String?
        get() = null

    /**
     * What a turn contributes to the history sent to a later turn.
     */
    fun historyContent(msg: Message): String = msg.content

    /** Sampling keys to merge into the request body. */
    val sampling: Map<String, Any>
}
