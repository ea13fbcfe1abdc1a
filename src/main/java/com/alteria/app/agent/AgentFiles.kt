/*
 * Reads, writes, edits, lists, searches and deletes files under folders granted as Storage Access
 * Framework tree roots, addressed by virtual paths. Each public operation parses the path with
 * parts(), maps its first segment to a root by display name, then walks the remaining segments
 * with findFile. Write and folder creation go through parentFor or a similar walk that creates
 * missing directories along the way. Failures surface as Denied with a message meant to be shown
 * as-is, and most successes return a short human-readable summary string.
 */
package com.alteria.app.agent

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile

/**
 * Scoped file operations over the folders the user granted to the agent.
 *
 * Paths are virtual: `<shared-folder-name>/relative/path.ext`. Every path is resolved
 * against the persisted SAF tree roots.
 */
class AgentFiles(
    private val context: Context,
    private val roots: List<Pair<String, String>>,   // (treeUri, displayName)
) {
    /**
     * Thrown for any path, permission or I/O refusal; the message is already phrased for the user.
     */
    class Denied(msg: String) : Exception(msg)

    val rootNames: List<String> get() = roots.map { it.second }

    private fun root(name: String): DocumentFile {
        // The root is matched by display name, ignoring case; if two roots share a name, the first
        // listed wins.
        val (uri, _) = roots.firstOrNull { it.second.equals(name, ignoreCase = true) }
            ?: throw Denied("\"$name\" isn't one of your folders. Folders: ${rootNames.joinToString()}")
        // A null or missing document usually means the persisted grant no longer works.
        val doc = DocumentFile.fromTreeUri(context, Uri.parse(uri))
        if (doc == null || !doc.exists()) {
            throw Denied("Folder \"$name\" is no longer available; ask the user to grant it again in Settings.")
        }
        return doc
    }

    private fun parts(path: String): List<String> {
        // Trims whitespace and outer slashes and drops empty segments, so " /Docs//a.txt/ "
        // becomes [Docs, a.txt]. Rejecting "." and ".." keeps every path inside its root.
        val p = path.trim().trim('/').split('/').filter { it.isNotEmpty() }
        if (p.any { it == ".." || it == "." }) throw Denied("Paths can't contain \".\" or \"..\".")
        if (p.isEmpty()) throw Denied("Give a path that starts with one of your folders: ${rootNames.joinToString()}")
        return p
    }

    /** Resolve an existing file/dir, or throw a readable Denied. */
    fun find(path: String): DocumentFile {
        val p = parts(path)
        // The first segment selects the root; each later segment must already exist as a child.
        var cur = root(p.first())
        for (seg in p.drop(1)) {
            cur = cur.findFile(seg) ?: throw Denied("Not found: $path")
        }
        return cur
    }

    /** Resolve the parent dir for a path that may not exist yet, creating missing intermediates. */
    private fun parentFor(path: String): Pair<DocumentFile, String> {
        val p = parts(path)
        // At least a root and a file name are needed, since the last segment is returned for the
        // caller to create.
        if (p.size < 2) throw Denied("Give a file path inside a folder, like ${rootNames.firstOrNull() ?: "Folder"}/notes.txt")
        var cur = root(p.first())
        // Only intermediate segments are walked; missing ones are created immediately, so they
        // stay even if the later write fails.
        for (seg in p.drop(1).dropLast(1)) {
            cur = cur.findFile(seg) ?: run {
                cur.createDirectory(seg) ?: throw Denied("Couldn't create folder $seg")
            }
            if (!cur.isDirectory) throw Denied("$seg is a file, not a folder")
        }
        return cur to p.last()
    }

    // ── operations ─────────────────────────────────────────────

    fun list(path: String): String {
        // A blank path or "/" lists the roots, because parts() would reject it.
        if (path.isBlank() || path.trim() == "/") {
            if (roots.isEmpty()) return "No folders are shared with you. The user can add some in Settings → Agent."
            return "Your folders:\n" + rootNames.joinToString("\n") { "$it/" }
        }
        val dir = find(path)
        if (!dir.isDirectory) return "$path is a file (${dir.length()} bytes)."
        // Folders sort before files (false < true), then by lowercase name.
        val kids = dir.listFiles().sortedWith(compareBy({ !it.isDirectory }, { it.name?.lowercase() }))
        if (kids.isEmpty()) return "$path is empty."
        // With 250 entries, 200 are shown and a count of the other 50 is appended.
        val shown = kids.take(MAX_LIST)
        val body = shown.joinToString("\n") { f ->
            if (f.isDirectory) "${f.name}/" else "${f.name}  (${size(f.length())})"
        }
        val more = if (kids.size > MAX_LIST) "" + (kids.size - MAX_LIST) + " more" else ""
        return body + more
    }

    fun read(path: String, startLine: Int, maxLines: Int): String {
        val f = find(path)
        if (f.isDirectory) throw Denied("$path is a folder; use list_files.")
        // The size check runs before the whole file is loaded into memory.
        if (f.length() > MAX_READ_BYTES) throw Denied("$path" + "" + size(f.length()) + ", too big to read.")
        val all = text(f).lines()
        // startLine is 1-based and clamped, so 0 starts at the first line and a value past the end
        // yields no lines.
        val from = (startLine - 1).coerceIn(0, all.size)
        val sb = StringBuilder()
        var i = from
        // Stops at end of file, after maxLines lines, or once 12,000 chars are reached; the budget
        // is checked before each line, so the last line can overshoot.
        while (i < all.size && i - from < maxLines && sb.length < MAX_READ_CHARS) {
            sb.append(i + 1).append('\t').append(all[i]).append('\n')
            i++
        }
        if (i < all.size) sb.append("" + (all.size - i) + " more lines; continue with start_line=${i + 1}]")
        return sb.toString().ifEmpty { "(empty file)" }
    }

    fun write(path: String, content: String): String {
        val (parent, name) = parentFor(path)
        val existing = parent.findFile(name)
        if (existing != null && existing.isDirectory) throw Denied("$path is a folder.")
        // An existing file is reused and overwritten; otherwise one is created with a generic MIME
        // type.
        val f = existing ?: parent.createFile("application/octet-stream", name)
            ?: throw Denied("Couldn't create $path")
        context.contentResolver.openOutputStream(f.uri, "")!!.use { it.write(content.toByteArray(Charsets.UTF_8)) }
        // Trailing whitespace is ignored, so "a\nb\n" counts as 2 lines.
        val lines = content.trimEnd().lines().size
        return "${if (existing == null) "Created" else "Overwrote"} $path ($lines line${if (lines == 1) "" else ""})."
    }

    fun edit(path: String, old: String, new: String): String {
        val f = find(path)
        val body = text(f)
        val count = occurrences(body, old)
        // Requiring exactly one match makes the replace below change only that one spot; an empty
        // old_text counts as zero.
        if (count == 0) throw Denied("old_text wasn't found in $path. Read the file and copy the text exactly.")
        if (count > 1) throw Denied("old_text appears $count times in $path; include more surrounding text so it's unique.")
        context.contentResolver.openOutputStream(f.uri, "")!!.use { it.write(body.replace(old, new).toByteArray(Charsets.UTF_8)) }
        return "Edited $path."
    }

    fun makeFolder(path: String): String {
        val p = parts(path)
        if (p.size < 2) throw Denied("Give a folder path inside one of your folders.")
        var cur = root(p.first())
        var created = false
        // Works like mkdir -p: existing folders are reused, and created becomes true if any
        // segment is new.
        for (seg in p.drop(1)) {
            val next = cur.findFile(seg)
            cur = when {
                next == null -> { created = true; cur.createDirectory(seg) ?: throw Denied("Couldn't create folder $seg") }
                next.isDirectory -> next
                else -> throw Denied("$seg is a file, not a folder")
            }
        }
        return if (created) "Created folder $path." else "Folder $path already exists."
    }

    fun delete(path: String): String {
        val f = find(path)
        val p = parts(path)
        // A single segment names the shared root itself.
        if (p.size == 1) throw Denied("You can't delete a shared folder itself.")
        // Deletion is not recursive; only files and empty folders are removed.
        if (f.isDirectory && f.listFiles().isNotEmpty()) {
            throw Denied("$path isn't empty. Delete its files first.")
        }
        if (!f.delete()) throw Denied("Couldn't delete $path")
        return "Deleted $path."
    }

    fun search(query: String, path: String): String {
        // Matching is a case-insensitive substring test on file names and line contents.
        val q = query.lowercase()
        val scope = if (path.isBlank()) rootNames else listOf(path)
        val hits = ArrayList<String>()
        var scanned = 0
        // Depth-first walk that stops once 40 hits, 600 scanned files or depth 8 is exceeded; only
        // files count as scanned.
        fun walk(doc: DocumentFile, rel: String, depth: Int) {
            if (hits.size >= MAX_HITS || scanned >= MAX_SCAN || depth > MAX_DEPTH) return
            if (doc.isDirectory) {
                val n = doc.name
                // Skip hidden folders and the listed generated ones.
                if (n?.startsWith('.') == true || n in SKIP_DIRS) return
                for (c in doc.listFiles()) walk(c, "$rel/${c.name}", depth + 1)
            } else {
                scanned++
                val n = doc.name ?: ""
                // A file can add a name hit and content hits.
                if (n.lowercase().contains(q)) hits += "$rel  (file name)"
                // Contents are scanned only for files up to 512,000 bytes with a text-like
                // extension or none.
                if (doc.length() <= MAX_SEARCH_BYTES && looksText(doc.name ?: "")) {
                    // Unreadable files are skipped, so one failure doesn't abort the search.
                    runCatching { text(doc) }.getOrNull()?.lineSequence()?.forEachIndexed { i, line ->
                        if (hits.size < MAX_HITS && line.lowercase().contains(q)) {
                            hits += "$rel:${i + 1}: ${line.trim().take(160)}"
                        }
                    }
                }
            }
        }
        // find() throws Denied for a bad scope; hit paths are relative to the scope as written.
        for (s in scope) walk(find(s), s.trim('/'), 0)
        if (hits.isEmpty()) return "No matches for \"$query\" ($scanned files checked)."
        return hits.joinToString("\n") + if (hits.size >= MAX_HITS) "\n[… more matches; narrow the search]" else ""
    }

    // ── helpers ────────────────────────────────────────────────

    private fun occurrences(hay: String, needle: String): Int {
        if (needle.isEmpty()) return 0
        var n = 0; var i = hay.indexOf(needle)
        // The search resumes past each match, so matches don't overlap: "aa" occurs twice in
        // "aaaa".
        while (i >= 0) { n++; i = hay.indexOf(needle, i + needle.length) }
        return n
    }

    /**
     * Loads the whole file and decodes it as UTF-8.
     */
    private fun text(f: DocumentFile): String =
        context.contentResolver.openInputStream(f.uri)!!.use { it.readBytes().decodeToString() }

    /**
     * Picks MB above 1,048,576 bytes, KB above 1,024, else raw bytes.
     */
    private fun size(b: Long): String = when {
        b >= 1_048_576 -> "".format(b / 1_048_576.0)
        b >= 1024 -> "".format(b / 1024.0)
        else -> "$b" + ""
    }

    private fun looksText(name: String): Boolean {
        // Takes the lowercased text after the last dot; a name with no dot gives "" and is treated
        // as text.
        val ext = name.substringAfterLast('.', "").lowercase()
        return ext.isEmpty() || ext in TEXT_EXTS
    }

    companion object {
        /**
         * Limits on listing size, read output, file sizes and search effort.
         */
        private const val MAX_LIST = 200
        private const val MAX_READ_CHARS = 12_000
        private const val MAX_READ_BYTES = 2_000_000L
        private const val MAX_SEARCH_BYTES = 512_000L
        private const val MAX_HITS = 40
        private const val MAX_SCAN = 600
        private const val MAX_DEPTH = 8
        private val SKIP_DIRS = setOf("build", "node_modules", "", ".gradle")
        private val TEXT_EXTS = setOf(
            "txt", "", "", "", "java", "", "", "", "", "", "json",
            "xml", "html", "css", "", "yaml", "toml", "gradle", "properties", "", "", "", "", "", "",
            "swift", "sql", "csv", "ini", "cfg", "conf", "log", "dart", "", "",
        )
    }
}
