package com.alteria.app.data

import com.alteria.app.net.ToolCall
import com.alteria.app.net.ToolSpec
import org.json.JSONObject

/** The search_document / read_document tools over the DocIndex of documents too large to send whole. */
object DocTools {
    const val SEARCH = "search_document"
    const val READ = "read_document"

    /** A large attachment; its index is built on first use. */
    class Doc(val attachment: Attachment, val index: () -> DocIndex)

    val specs: List<ToolSpec> = listOf(
        ToolSpec(
            SEARCH,
            "Search an attached document for passages. Returns the best passages with their page numbers.",
            JSONObject("""{"type":"object","properties":{"document":{"type":"string","description":"Document name"},
                "query":{"type":"string","description":"Keywords to look for"}},"required":["query"]}"""),
        ),
        ToolSpec(
            READ,
            "Read pages of an attached document, from start_page to end_page.",
            JSONObject("""{"type":"object","properties":{"document":{"type":"string","description":"Document name"},
                "start_page":{"type":"integer"},"end_page":{"type":"integer"}},"required":["start_page"]}"""),
        ),
    )

    /** Runs one call; errors become text the model can read. */
    fun run(call: ToolCall, docs: List<Doc>, readChars: Int): String {
        val args = runCatching { JSONObject(call.arguments) }.getOrDefault(JSONObject())
        val name = args.optString("document")
        val doc = docs.firstOrNull { it.attachment.name == name } ?: docs.singleOrNull()
            ?: return "No such document. Documents: ${docs.joinToString { it.attachment.name }}"
        val idx = doc.index()
        return when (call.name) {
            SEARCH -> {
                val hits = idx.search(args.optString("query"))
                if (hits.isEmpty()) "No passages match \"${args.optString("query")}\" in ${doc.attachment.name}."
                else hits.joinToString("\n\n") { "[${idx.unit} ${it.page}] ${it.text}" }
            }
            READ -> {
                val from = args.optInt("start_page", 1)
                val (text, last) = idx.read(from, args.optInt("end_page", from), readChars)
                if (last < args.optInt("end_page", from)) "$text\n\n[Stopped at ${idx.unit} $last of ${idx.pageCount}; read on from ${last + 1}.]"
                else text
            }
            else -> "Unknown tool: ${call.name}"
        }
    }
}
