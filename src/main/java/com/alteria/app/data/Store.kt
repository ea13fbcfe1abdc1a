/*
 * Keeps the app's local state: chats as one JSON file each under "chats", attachment payloads
 * under "attachments", memories and profile as single JSON files, and settings in the "settings"
 * SharedPreferences. Chats go through chatToJson and chatFromJson, and that same parser decides
 * what loadChats skips, what deleteChat may remove and whether filesToDelete deletes anything.
 * Attachment payloads are shared by file name, so deleteChat and cleanUpAttachments first collect
 * the names other chats still refer to. Most settings are a property or get/set pair over one
 * preference key, with its default written in the getter.
 */
package com.alteria.app.data

import android.content.Context
import com.alteria.app.net.SearchSource
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class Store(context: Context) {
    private val dir = context.filesDir
    private val chatDir = File(dir, "chats").apply { mkdirs() }
    private val memFile = File(dir, "memories.json")
    private val profileFile = File(dir, "profile.json")
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    val attachmentDir = File(dir, "attachments").apply { mkdirs() }

    /**
     * Only .json files are listed, so a leftover .tmp from saveChat is never read. A file that
     * fails to parse is skipped silently, and the result is ordered newest "updated" first.
     */
    fun loadChats(): List<Chat> =
        (chatDir.listFiles { file -> file.extension == "json" } ?: emptyArray())
            .mapNotNull { file -> runCatching { chatFromJson(JSONObject(file.readText())) }.getOrNull() }
            .sortedByDescending { it.updated }

    fun saveChat(chat: Chat) {
        // The JSON is written under a .tmp name and only renamed to .json afterwards, so a partly
        // written file is never picked up by loadChats.
        val file = File(chatDir, "${chat.id}.tmp")
        file.writeText(chatToJson(chat).toString())
        file.renameTo(File(chatDir, "${chat.id}.json"))
    }

    fun deleteChat(id: String) {
        val file = File(chatDir, "$id.json")
        // Drop the chat's attachment files too, except those another chat still refers to.
        // Parsing can fail on corrupt JSON; the .json is deleted regardless.
        val others = loadChats().filter { it.id != id }.flatMap { c -> c.messages.flatMap { it.attachments } }.map { File(it.file).name }.toSet()
        // If this chat's own file does not parse, none of its attachments are deleted, and the
        // .json file is still removed below. Attachment paths are resolved against filesDir.
        runCatching { chatFromJson(JSONObject(file.readText())) }.getOrNull()
            ?.messages?.flatMap { it.attachments }
            ?.filter { File(it.file).name !in others }
            ?.forEach { File(dir, it.file).delete() }
        file.delete()
    }

    fun deleteAllChats() {
        // Every file in both folders is removed, including .tmp files and attachments that no chat
        // refers to.
        chatDir.listFiles()?.forEach { it.delete() }
        attachmentDir.listFiles()?.forEach { it.delete() }
    }

    /** Deletes attachment payloads no longer needed: those referenced only by chats
     * not updated for keepDays, and unreferenced ones once older than
     * ORPHAN_MIN_AGE_MS. Nothing is deleted unless every chat parses (see
     * filesToDelete). Returns the number of files deleted. */
    fun cleanUpAttachments(keepDays: Int, now: Long = System.currentTimeMillis()): Int {
        // All chat texts are read before filesToDelete runs, because its rule needs every
        // reference at once.
        val jsons = (chatDir.listFiles { file -> file.extension == "json" } ?: emptyArray())
            .map { it.readText() }
        val candidates = (attachmentDir.listFiles() ?: emptyArray()).toList()
        // A null from filesToDelete (some chat did not parse) turns into 0 deleted. Otherwise the
        // count covers only the delete calls that succeeded.
        return filesToDelete(candidates, jsons, keepDays, now)?.count { it.delete() } ?: 0
    }

    /** Days the attachments of an untouched chat are kept (0 = keep forever). */
    var keepFilesDays: Int
        get() = prefs.getInt("keepFilesDays", 3)
        set(v) = prefs.edit().putInt("keepFilesDays", v).apply()

    /** Total bytes of chat and attachment files, and the attachment count. */
    fun usage(): Pair<Long, Int> {
        val files = attachmentDir.listFiles() ?: emptyArray()
        val chats = chatDir.listFiles() ?: emptyArray()
        // The byte total includes every file in the chats folder, .tmp ones too. The count covers
        // only attachment files.
        return chats.sumOf { it.length() }.plus(files.sumOf { it.length() }) to files.size
    }

    val filesDir: File
        get() = dir

    /**
     * A missing file, bad JSON or any entry without "id" or "text" gives an empty list for the
     * whole set. A missing "created" reads as 0.
     */
    fun loadMemories(): List<Memory> = runCatching {
        val a = JSONArray(memFile.readText())
        (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            Memory(o.getString("id"), o.getString("text"), o.optLong("created"))
        }
    }.getOrDefault(emptyList())

    fun saveMemories(list: List<Memory>) {
        val a = JSONArray()
        list.forEach { a.put(JSONObject().put("id", it.id).put("text", it.text).put("created", it.created)) }
        memFile.writeText(a.toString())
    }

    /**
     * A missing or unreadable file gives a default UserProfile(). Missing fields read as empty
     * strings.
     */
    fun loadProfile(): UserProfile = runCatching {
        val o = JSONObject(profileFile.readText())
        UserProfile(o.optString("name"), o.optString("about"), o.optString("instructions"))
    }.getOrDefault(UserProfile())

    fun saveProfile(p: UserProfile) {
        profileFile.writeText(
            JSONObject().put("name", p.name).put("about", p.about).put("instructions", p.instructions).toString()
        )
    }

    /**
     * No stored value makes the !! throw, and an unknown name makes valueOf throw. Both are caught
     * and fall back to SYSTEM.
     */
    var theme: ThemeMode
        get() = runCatching { ThemeMode.valueOf(prefs.getString("theme", null)!!) }.getOrDefault(ThemeMode.SYSTEM)
        set(v) = prefs.edit().putString("theme", v.name).apply()

    /** User-preferred model for new chats. */
    var preferredModel: String?
        get() = prefs.getString("preferredModel", null)
        set(v) = prefs.edit().putString("preferredModel", v).apply()

    /** Model of the most recent send. */
    var lastModel: String?
        get() = prefs.getString("lastModel", null)
        set(v) = prefs.edit().putString("lastModel", v).apply()

    /**
     * The empty-string default means the !! only applies when a value is present, and an unset
     * provider reads as "".
     */
    fun baseUrl(p: Provider): String =
        prefs.getString("base_${p.name}", "")!!
    fun setBaseUrl(p: Provider, v: String) = prefs.edit().putString("base_${p.name}", v).apply()

    /** Monthly spend limit, USD. */
    fun monthlyLimit(p: Provider): Double =
        prefs.getFloat("limit_${p.name}", 20f).toDouble()
    /**
     * The value passes through a Float, so a limit such as 20.1 reads back as the nearest float
     * value, not exactly 20.1.
     */
    fun setMonthlyLimit(p: Provider, usd: Double) =
        prefs.edit().putFloat("limit_${p.name}", usd.toFloat()).apply()

    /** Explicit "no limit" choice for the provider. */
    fun noLimit(p: Provider): Boolean =
        prefs.getBoolean("nolimit_${p.name}", false)
    fun setNoLimit(p: Provider, v: Boolean) =
        prefs.edit().putBoolean("nolimit_${p.name}", v).apply()

    /** User-entered prices by model key, stored under "price:<key>" as "in,out". */
    fun customPrices(): Map<String, Prices.Price> =
        prefs.all.filterKeys { it.startsWith("price:") }.mapNotNull { (k, v) ->
            val nums = (v as? String)?.split(",")?.mapNotNull { s -> s.toDoubleOrNull() }
            // Only String values that split into exactly two numbers count. For example,
            // "price:m1" = "3,15" yields "m1" to Price(3.0, 15.0).
            if (nums?.size == 2) k.removePrefix("price:") to Prices.Price(nums[0], nums[1]) else null
        }.toMap()

    fun setCustomPrice(modelKey: String, price: Prices.Price?) {
        val editor = prefs.edit()
        // A null price removes the key, so customPrices no longer returns that model.
        if (price == null) editor.remove("price:$modelKey")
        else editor.putString("price:$modelKey", "${price.input},${price.output}")
        editor.apply()
    }

    var effort: String
        get() = prefs.getString("effort", "medium")!!
        set(v) = prefs.edit().putString("effort", v).apply()

    var contextLength: Int
        get() = prefs.getInt("contextLength", 200_000)
        set(v) = prefs.edit().putInt("contextLength", v).apply()

    var useMemory: Boolean
        get() = prefs.getBoolean("useMemory", true)
        set(v) = prefs.edit().putBoolean("useMemory", v).apply()

    /** User-hosted SearxNG base URL. */
    var searxUrl: String
        get() = prefs.getString("searxUrl", "")!!
        set(v) = prefs.edit().putString("searxUrl", v).apply()

    /** Anthropic's hosted web_search tool. */
    var claudeSearch: Boolean
        get() = prefs.getBoolean("claudeSearch", false)
        set(v) = prefs.edit().putBoolean("claudeSearch", v).apply()

    /** Persisted search-source order; empty = none stored. */
    var searchOrder: String
        get() = prefs.getString("searchOrder", "")!!
        set(v) = prefs.edit().putString("searchOrder", v).apply()

    /** Whether a source participates in the web_search tool. */
    fun searchOn(s: SearchSource): Boolean = when (s) {
        // The hosted source reads the claudeSearch key, not a "search_" key, and setSearchOn
        // writes that same key, so both views agree.
        SearchSource.ANTHROPIC -> claudeSearch
        // defaults: SearXNG/DuckDuckGo on, others off
        else -> prefs.getBoolean(
            searchKey(s),
            s == SearchSource.SEARXNG || s == SearchSource.DUCKDUCKGO,
        )
    }

    fun setSearchOn(s: SearchSource, v: Boolean) {
        if (s == SearchSource.ANTHROPIC) claudeSearch = v else prefs.edit().putBoolean(searchKey(s), v).apply()
    }

    private fun searchKey(s: SearchSource) = "search_${s.name}"

    /** Counts the searches and returns how many of them bill — only the ones past the
     * free tier of the current period. The tally is stored as one "period=count" value. */
    @Synchronized
    fun billableSearches(m: RemoteModel, n: Long): Long {
        // When Prices gives no free tier for the model, every search is billable and no tally is
        // stored.
        val (periodKey, qty) = Prices.freeSearches(m) ?: return n
        val free = qty.toLong()
        // The preference key uses only the part of the period key before the first '-'. A later
        // period with the same prefix overwrites the earlier tally.
        val namespace = "freeSearches_${periodKey.substringBefore('-')}"
        val stored = prefs.getString(namespace, "")!!
        val counted = stored.substringAfter('=').toLongOrNull()
        // A new period resets the tally.
        val prior = if (stored.substringBefore('=') == periodKey && counted != null) counted else 0L
        prefs.edit().putString(namespace, "$periodKey=${prior + n}").apply()
        // Only the searches that cross the free quota are billed. With 100 free, 98 already
        // counted and n = 5, the result is max(103−100, 0) − max(98−100, 0) = 3 − 0 = 3. The tally
        // is saved before this return.
        return (prior + n - free).coerceAtLeast(0L) - (prior - free).coerceAtLeast(0L)
    }

    var webSearch: Boolean
        get() = prefs.getBoolean("webSearch", true)
        set(v) = prefs.edit().putBoolean("webSearch", v).apply()

    var autoLearn: Boolean
        get() = prefs.getBoolean("autoLearn", true)
        set(v) = prefs.edit().putBoolean("autoLearn", v).apply()

    /** Characters per token for the attachment estimate (chars/3.5 ≈ tokens). */
    var charsPerToken: Float
        get() = prefs.getFloat("charsPerToken", 3.5f)
        set(v) = prefs.edit().putFloat("charsPerToken", v).apply()

    /** Stored endpoint capabilities: vision, tool use and the max context, if known. */
    data class Caps(val vision: Boolean, val tools: Boolean, val maxContext: Int?)

    /**
     * A value such as "1,0,200000" gives Caps(true, false, 200000). An empty third part gives
     * maxContext null, and any other part count gives null.
     */
    fun caps(key: String): Caps? {
        val v = prefs.getString("caps:$key", null) ?: return null
        val parts = v.split(",")
        return if (parts.size != 3) null else Caps(parts[0] == "1", parts[1] == "1", parts[2].toIntOrNull())
    }

    /**
     * A null maxContext is written as an empty third field, which caps reads back as null.
     */
    fun saveCaps(key: String, c: Caps) = prefs.edit()
        .putString("caps:$key", "${if (c.vision) 1 else 0},${if (c.tools) 1 else 0},${c.maxContext ?: ""}").apply()

    /** Agent folders as pairs, one per line, tab-separated; duplicates by first element are dropped. */
    var agentFolders: List<Pair<String, String>>
        get() = prefs.getString("agentFolders", "")!!.split("\n").mapNotNull { line ->
            line.split("\t").takeIf { it.size == 2 }?.let { it[0] to it[1] }
        }
        set(v) = prefs.edit().putString(
            "agentFolders",
            v.distinctBy { it.first }.joinToString("\n") { "${it.first}\t${it.second}" },
        ).apply()

    /**
     * The setter stores the sorted names one per line. The getter drops blank lines, so an empty
     * set reads back empty.
     */
    var agentApps: Set<String>
        get() = prefs.getString("agentApps", "")!!.split("\n").filter { it.isNotBlank() }.toSet()
        set(v) = prefs.edit().putString("agentApps", v.sorted().joinToString("\n")).apply()

    var agentAutoApprove: Boolean
        get() = prefs.getBoolean("agentAutoApprove", false)
        set(v) = prefs.edit().putBoolean("agentAutoApprove", v).apply()

    var agentMaxSteps: Int
        get() = prefs.getInt("agentMaxSteps", 30)
        set(v) = prefs.edit().putInt("agentMaxSteps", v).apply()

    var lastChatId: String?
        get() = prefs.getString("lastChatId", null)
        set(v) = prefs.edit().putString("lastChatId", v).apply()

    companion object {
        private const val DAY_MS = 24L * 60 * 60 * 1000

        /** An unreferenced payload younger than this survives cleanup. */
        const val ORPHAN_MIN_AGE_MS = DAY_MS

        /** The cleanup rule as pure data: null ("could not read every chat — delete
         * nothing") unless all chat JSONs parse. */
        internal fun filesToDelete(
            files: List<File>,
            chatJsons: List<String>,
            keepDays: Int,
            now: Long,
        ): List<File>? {
            // The return exits filesToDelete itself (map is inline), so one chat failing to parse
            // makes the whole result null.
            val chats = chatJsons.map { runCatching { chatFromJson(JSONObject(it)) }.getOrNull() ?: return null }
            val referenced = HashMap<String, Long>()
            for (chat in chats) {
                for (a in chat.messages.flatMap { it.attachments }) {
                    val name = File(a.file).name
                    // Each file name keeps the latest "updated" of all chats referring to it, so a
                    // file shared with a recent chat stays.
                    referenced[name] = maxOf(referenced[name] ?: 0L, chat.updated)
                }
            }
            // Examples: an unreferenced file modified 2 hours ago is kept, and one modified 25
            // hours ago is deleted. With keepDays = 3, a file last used by a chat updated 4 days
            // ago is deleted, while keepDays = 0 never deletes referenced files.
            return files.filter { f ->
                val lastUse = referenced[f.name]
                if (lastUse == null) now - f.lastModified() >= ORPHAN_MIN_AGE_MS
                else keepDays > 0 && now - lastUse >= keepDays * DAY_MS
            }
        }

        /** Persistence codec; messages still streaming are not stored. */
        internal fun chatToJson(c: Chat): JSONObject = JSONObject().put("id", c.id).put("title", c.title)
            .put("created", c.created).put("updated", c.updated).put("titled", c.titled)
            .apply {
                c.summary?.let { put("summary", it) }
                // The summary is left out when null and read back as null, but the other fields
                // are always written.
                put("summaryUpTo", c.summaryUpTo)
                put("contextTokens", c.contextTokens).put("contextLimit", c.contextLimit)
                // Only agent chats carry the flag.
                if (c.agent) put("agent", true)
                put("messages", JSONArray().apply {
                    // Streaming messages are left out entirely, not saved half-written.
                    for (m in c.messages.filter { !it.streaming }) put(JSONObject()
                        .put("id", m.id).put("role", m.role.name).put("content", m.content)
                        .put("thinking", m.thinking).put("thinkingMs", m.thinkingMs)
                        .put("model", m.model).put("time", m.time)
                        .apply {
                            m.error?.let { put("error", it) }
                            m.memoryNote?.let { put("memoryNote", it) }
                            // Keys are shortened to "in", "cr", "cw" and "out" ("ws" only when
                            // there were searches). chatFromJson reads the same names, defaulting
                            // any that are missing to 0.
                            m.usage?.let { u -> put("usage", JSONObject()
                                .put("in", u.input).put("cr", u.cachedRead).put("cw", u.cacheWrite)
                                .put("out", u.output).apply { if (u.webSearches > 0) put("ws", u.webSearches) }) }
                            m.costUsd?.let { put("cost", it) }
                            // The flag is written only when true, and optBoolean reads its absence
                            // as false.
                            if (m.costEstimated) put("costEst", true)
                            // Empty attachment or tool-step lists write no key. chatFromJson reads
                            // a missing array as an empty list through objectsOf.
                            if (m.attachments.isNotEmpty()) put("attachments", JSONArray().apply {
                                for (a in m.attachments) put(JSONObject().put("id", a.id)
                                    .put("kind", a.kind.name).put("name", a.name).put("file", a.file)
                                    .put("pages", a.pages).put("chars", a.chars)
                                    .apply { a.note?.let { put("note", it) } })
                            })
                            // A RUNNING step is stored as FAILED: after a reload nothing runs it.
                            if (m.toolSteps.isNotEmpty()) put("toolSteps", JSONArray().apply {
                                for (s in m.toolSteps) put(JSONObject().put("id", s.id)
                                    .put("tool", s.tool).put("label", s.label)
                                    .put("state", if (s.state == ToolState.RUNNING) ToolState.FAILED.name else s.state.name)
                                    .apply {
                                        s.detail?.let { put("detail", it) }
                                        put("links", JSONArray().apply {
                                            for ((t, u) in s.links) put(JSONObject().put("t", t).put("u", u))
                                        })
                                    })
                            })
                        }
                    )
                })
            }

        // Only "id" and "messages" are required at the chat level. Each message needs "id" and a
        // role name Role.valueOf accepts. Any failure throws, which loadChats treats as a skipped
        // chat and filesToDelete as "delete nothing".
        internal fun chatFromJson(o: JSONObject): Chat = Chat(
            id = o.getString("id"), title = o.optString("title", "Chat"),
            created = o.optLong("created"), updated = o.optLong("updated"),
            titled = o.optBoolean("titled"),
            summary = o.optString("summary").ifEmpty { null },
            summaryUpTo = o.optInt("summaryUpTo"),
            contextTokens = o.optInt("contextTokens"), contextLimit = o.optInt("contextLimit"),
            agent = o.optBoolean("agent"),
            messages = o.getJSONArray("messages").let { a ->
                (0 until a.length()).map { i ->
                    val m = a.getJSONObject(i)
                    // Optional strings read back through ifEmpty { null }, so an empty error, note
                    // or model becomes null, just as a missing one does.
                    Message(id = m.getString("id"), role = Role.valueOf(m.getString("role")),
                        content = m.optString("content"), thinking = m.optString("thinking"),
                        thinkingMs = m.optLong("thinkingMs"), model = m.optString("model").ifEmpty { null },
                        time = m.optLong("time"), error = m.optString("error").ifEmpty { null },
                        memoryNote = m.optString("memoryNote").ifEmpty { null },
                        usage = m.optJSONObject("usage")?.let { u -> Usage(u.optLong("in"), u.optLong("cr"),
                            u.optLong("cw"), u.optLong("out"), u.optLong("ws")) },
                        costUsd = if (m.has("cost")) m.optDouble("cost") else null,
                        costEstimated = m.optBoolean("costEst"),
                        attachments = m.optJSONArray("attachments").objectsOf { a -> Attachment(
                            id = a.getString("id"), kind = AttachmentKind.valueOf(a.getString("kind")),
                            name = a.getString("name"), file = a.getString("file"),
                            pages = a.optInt("pages"), chars = a.optInt("chars"),
                            note = a.optString("note").ifEmpty { null }) },
                        toolSteps = m.optJSONArray("toolSteps").objectsOf { t -> ToolStep(
                            id = t.getString("id"), tool = t.getString("tool"), label = t.getString("label"),
                            state = ToolState.valueOf(t.getString("state")),
                            detail = t.optString("detail").ifEmpty { null },
                            links = t.optJSONArray("links").objectsOf { l -> l.getString("t") to l.getString("u") }) })
                }
            }
        )

        // Extension for optional arrays: a missing array (null) gives an empty list, and each
        // element must be an object or getJSONObject throws.
        private fun <T> JSONArray?.objectsOf(f: (JSONObject) -> T): List<T> {
            if (this == null) return emptyList()
            return (0 until length()).map { f(getJSONObject(it)) }
        }
    }
}
