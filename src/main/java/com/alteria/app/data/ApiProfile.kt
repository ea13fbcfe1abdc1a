package com.alteria.app.data

/** The default for hosted/unknown models: matches every model. */
object ApiProfile : ModelProfile {
    override val name = "API model"
    override val notes = "provider defaults"
    override val sampling = emptyMap<String, Any>()
    /**
     * History is rebuilt for every request, and otherwise only the answer text would survive:
     * the model could not answer about its own work. So a short record of the finished tool
     * steps goes ahead of the answer - at most [MAX_RECORDED_STEPS] of them, each with at most
     * three sources.
     */
    override fun historyContent(msg: Message): String {
        val answer = ThinkSplitter.split(msg.content).answer
        val record = toolRecord(msg.toolSteps)
        return if (record == null) answer else "$record\n\n$answer"
    }

    private const val MAX_RECORDED_STEPS = 12

    internal fun toolRecord(steps: List<ToolStep>): String? {
        val done = steps.filter { it.state != ToolState.RUNNING }
        if (done.isEmpty()) return null
        return "[Tools used for this reply: " +
                done.take(MAX_RECORDED_STEPS).joinToString("; ") { step ->
                    val sources = step.links.take(3).joinToString(", ") { it.second }
                    step.label + (if (step.state == ToolState.FAILED) " (failed)" else "") +
                            (if (sources.isEmpty()) "" else " ($sources)")
                } +
                (if (done.size > MAX_RECORDED_STEPS) "; and ${done.size - MAX_RECORDED_STEPS} more steps" else "") +
                "]"
    }

    override fun matches(model: RemoteModel) = true
}
