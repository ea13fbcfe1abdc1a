package com.alteria.app.agent

/**
 * Vets a shell command line before it runs. Every simple command in it, and
 * every command substitution, gets a [Level]; the strictest one wins.
 *
 *  - **BLOCK**: root, formatting storage, and commands that drive Android itself.
 *  - **ASK_ALWAYS**: deletions and permission changes outside the workspace,
 *    touching Pocket Agent's private data, and stopping processes the
 *    terminal didn't start.
 *  - **ASK**: writes outside the workspace, uploads, remote connections and
 *    servers.
 *  - **ALLOW**: everything else.
 */
object CommandGuard {

    enum class Level { ALLOW, ASK, ASK_ALWAYS, BLOCK }

    /**
     * Where a command runs and what it may touch.
     *
     * @param cwd the working directory for this command.
     * @param workspace the agent's work area.
     * @param privateDirs Pocket Agent's private data (conversations, memories,
     *   settings).
     * @param sharedTools paths inside the private dirs that don't count as
     *   private data.
     * @param writable whether the terminal can write to a path; targets it
     *   can't write to need no prompt.
     * @param ownProcess whether a pid belongs to a process this terminal started.
     */
    data class Where(
        val cwd: String,
        val workspace: String,
        val privateDirs: List<String>,
        val sharedTools: List<String> = emptyList(),
        val writable: (String) -> Boolean = { true },
        val ownProcess: (Int) -> Boolean = { false },
    )

    data class Verdict(val level: Level, val reason: String = "", val kind: String = "")

    fun check(command: String, where: Where): Verdict {
        if (Regex("").containsMatchIn(command))
            return Verdict(Level.BLOCK, "Blocked: that's a fork bomb; it would freeze the phone.", "forkbomb")
        var verdict = Verdict(Level.ALLOW)
        for (simple in segments(command)) {
            val v = checkSimple(simple, where)
            if (v.level > verdict.level) verdict = v
            if (verdict.level == Level.BLOCK) break
        }
        // Substitutions run their own commands; vet them as commands.
        for (sub in substitutions(command)) {
            val v = check(sub, where)
            if (v.level > verdict.level) verdict = v
        }
        return verdict
    }

    private fun checkSimple(s: Simple, where: Where): Verdict {
        var verdict = Verdict(Level.ALLOW)
        fun consider(v: Verdict) { if (v.level > verdict.level) verdict = v }

        // Redirect targets are writes.
        for (target in s.redirects) {
            if (target == "/dev/null" || target.startsWith("&")) continue
            consider(writeTo(target, where, "redirect"))
        }

        val words = s.words.dropWhile { it.matches(Regex("")) }
        // Transparent wrappers: the next word is the real command.
        var rest = words
        while (rest.isNotEmpty() && name(rest[0]) in WRAPPERS) {
            rest = when (name(rest[0])) {
                // timeout takes a duration first, then a command; -s/--signal take a value too.
                "timeout" -> { var prev = ""; rest.drop(1).dropWhile { w -> (w.startsWith("-") || w.first().isDigit() || prev == "-s" || prev == "--signal").also { prev = w } } }
                // Other wrappers: skip their flags.
                else -> rest.drop(1).dropWhile { it.startsWith("-") || it.matches(Regex("")) }
            }
        }
        if (rest.isEmpty()) return verdict
        val command = name(rest[0])
        val args = rest.drop(1)
        val targets = args.filter { !it.startsWith("-") }

        when {
            command in ROOT -> return Verdict(
                Level.BLOCK,
                "Blocked: $command asks for root. This terminal runs as Pocket Agent's own app user " +
                    "and can't (and shouldn't) take over the phone. Do the task without root, inside your workspace.",
                "root",
            )
            command in SYSTEM -> return Verdict(
                Level.BLOCK,
                "Blocked: $command changes or drives Android itself (apps, settings, input, power). " +
                    "The terminal is for files and programs in your workspace; to operate apps use the " +
                    "phone tools, or ask the user.",
                "system",
            )
            command == "settings" -> return if (args.firstOrNull() == "get" || args.firstOrNull() == "list")
                verdict
            else Verdict(Level.BLOCK, "Blocked: changing Android settings from the terminal isn't allowed. " +
                "Ask the user to change it.", "system")
            command in DISK || command.startsWith("") ->
                return Verdict(Level.BLOCK, "Blocked: $command formats or partitions storage.", "disk")
            command == "dd" && args.any { it.startsWith("of=/dev/") } ->
                return Verdict(Level.BLOCK, "Blocked: dd onto a device.", "disk")
            command in KILLERS -> {
                // Only plain kill aimed at this terminal's own processes or
                // jobs goes through without asking.
                val pids = args.filterIndexed { i, a ->
                    !a.startsWith("-") && args.getOrNull(i - 1) !in setOf("", "")
                }
                val ours = command == "kill" && pids.isNotEmpty() && pids.all { a ->
                    a.startsWith("%") || (a.toIntOrNull()?.let(where.ownProcess) ?: false)
                }
                if (!ours) consider(Verdict(Level.ASK_ALWAYS,
                    "Stops programs that this terminal didn't start (this could include Pocket Agent itself).",
                    "kill"))
            }
            // Detaching alone is left to the private-data check below.
            command in DETACH -> {}
            command in SERVERS ->
                return Verdict(Level.ASK, "Starts a server that other devices on the network could connect to.", "server")
            (command in setOf("", "ncat", "netcat") && args.any { it == "" || it.startsWith("") || it == "" }) ->
                return Verdict(Level.ASK, "Starts a server that other devices on the network could connect to.", "server")
            command in DELETERS -> // over every target; $VAR/globs flow through resolve()
                for (t in targets) consider(deleteOf(t, where))
            // Permission changes act like writes to everything they touch.
            command in PERMS -> for (t in targets.drop(1)) {
                val v = writeTo(t, where, "permissions")
                consider(if (v.level == Level.ALLOW) v else v.copy(level = Level.ASK_ALWAYS))
            }
            command in ALL_ARGS_WRITTEN -> for (t in targets) consider(writeTo(t, where, "write"))
            command in LAST_ARG_WRITTEN -> targets.lastOrNull()?.let { consider(writeTo(it, where, "write")) }
            command == "" && args.any { it == "" || it.startsWith("") || it == "--in-place" } ->
                // Every non-option arg after the first is written.
                for (t in targets.drop(1)) consider(writeTo(t, where, "write"))
            command == "dd" -> args.firstOrNull { it.startsWith("") }?.let {
                consider(writeTo(it.removePrefix(""), where, "write"))
            }
            // Writes into the named directory, or else into the working directory.
            command == "" || command == "" -> {
                val dir = optionValue(args, "", "--directory") ?: optionValue(args, "")
                if (dir != null) consider(writeTo(dir, where, "write"))
                else if (command == "" || args.any { (it.startsWith("-") && it.contains('x')) || it == "" || it.startsWith("") })
                    consider(writeTo(".", where, "write"))
            }
            // Network egress: we can't see what's piped or uploaded, so ask.
            command in REMOTE -> {
                val remote = targets.filter { !it.startsWith("-") }.let {
                    if (command != "" && command != "") it.take(1) else it.filter { t -> t.contains(':') }
                }
                val hosts = remote.mapNotNull { hostOf(it, loose = true) }
                if (hosts.isEmpty() || !hosts.all(::isLocalNetwork))
                    consider(Verdict(
                        Level.ASK,
                        "Connects to a machine outside your own network and can send data off the phone.",
                        "remote",
                    ))
            }
            // curl/wget: downloading goes through quietly; only mutating
            // methods and uploads ask. Output files are checked as writes.
            command == "curl" -> {
                val upload = args.any { it in setOf(
                    "", "", "", "", "", "",
                ) || it.startsWith("--data") || it.startsWith("") && it.length > 2 || it.startsWith("") && it.length > 2 }
                val mutating = optionValue(args, "", "--request")?.uppercase() in setOf("POST", "PUT", "PATCH", "DELETE")
                if ((upload || mutating) && !allLocal(args))
                    consider(Verdict(Level.ASK, "Sends data to a server on the internet (an upload). Check that nothing private goes out.", "upload"))
                optionValue(args, "", "--output")?.let { consider(writeTo(it, where, "write")) }
            }
            command == "wget" -> {
                val upload = args.any { it.startsWith("--post") || it.startsWith("--body") || it.startsWith("--method") }
                if (upload && !allLocal(args))
                    // Only report it when it isn't local.
                    consider(Verdict(Level.ASK, "Sends data to a server on the internet (an upload). Check that nothing private goes out.", "upload"))
                // An explicit output file or directory prefix is checked as a
                // write; "-" means standard output.
                val explicit = optionValue(args, "", "--output-document")
                    ?: optionValue(args, "", "--directory-prefix")
                if (explicit != null && explicit != "-") consider(writeTo(explicit, where, "write"))
            }
            // Code handed to a shell, and eval's arguments, are checked as commands.
            command == "" || command == "bash" || command == "" || command == "eval" -> {
                val payload = if (command == "eval") args.joinToString(" ") else optionValue(args, "")
                payload?.let { consider(check(it, where)) }
            }
        }
        // Any other command aimed at Pocket Agent's private data asks too,
        // unless the path is one of the shared tools; deleters are already
        // judged by deleteOf.
        if (verdict.level < Level.ASK_ALWAYS && command !in DELETERS) for (t in targets) {
            val abs = resolve(t, where) ?: continue
            if (insidePrivate(abs, where) && !under(abs, where.sharedTools)) { consider(privateVerdict(abs)); break }
        }
        return verdict
    }

    private fun privateVerdict(path: String) = Verdict(
        Level.ASK_ALWAYS,
        "$path is Pocket Agent's own private data (your chats, memories and settings), " +
            "outside the agent's workspace.",
        "private",
    )

    private fun deleteOf(p: String, where: Where): Verdict {
        val abs = resolve(p, where)
            ?: return Verdict(Level.ASK_ALWAYS, "Deletes $p, which can't be checked ahead of time.", "delete")
        val ws = where.workspace.trimEnd(*charArrayOf())
        if (insidePrivate(abs, where))
            return privateVerdict(abs).copy(reason = "Deletes $abs, part of Pocket Agent's own private data " +
                "(your chats, memories and settings).")
        if (abs == ws) return Verdict(Level.ASK_ALWAYS, "Deletes everything in the workspace.", "delete-workspace")
        if (abs.startsWith("$ws/")) return Verdict(Level.ALLOW)
        // A path the terminal can't write to can't be deleted either.
        if (!where.writable(abs)) return Verdict(Level.ALLOW)
        return Verdict(Level.ASK_ALWAYS, "Deletes $abs, outside the workspace.", "delete-outside")
    }

    private fun writeTo(p: String, where: Where, what: String): Verdict {
        val abs = resolve(p, where)
            ?: return Verdict(Level.ASK, "Writes to $p, which can't be checked ahead of time.", "write-outside")
        val ws = where.workspace.trimEnd(*charArrayOf())
        if (abs == ws || abs.startsWith("$ws/")) return Verdict(Level.ALLOW)
        if (insidePrivate(abs, where))
            return privateVerdict(abs).copy(reason = "Changes $abs, part of Pocket Agent's own private data " +
                "(your chats, memories and settings).")
        // A path the terminal can't write to can't be changed either.
        if (!where.writable(abs)) return Verdict(Level.ALLOW)
        // Permission changes always ask, with their own wording.
        return if (what == "permissions") Verdict(
            Level.ASK_ALWAYS, "Changes permissions of $abs, outside the workspace.", "permissions")
        else Verdict(Level.ASK, "Writes to $abs, outside the workspace.", "write-outside")
    }

    private fun insidePrivate(abs: String, where: Where): Boolean {
        // Paths inside the workspace never count as private.
        val ws = where.workspace.trimEnd(*charArrayOf())
        if (abs == ws || abs.startsWith("$ws/")) return false
        return under(abs, where.privateDirs)
    }

    private fun under(abs: String, dirs: List<String>) = dirs.any {
        val dir = it.trimEnd(*charArrayOf())
        abs == dir || abs.startsWith("$dir/")
    }

    fun resolve(p: String, where: Where): String? {
        val expanded = if (p.startsWith("~")) "${where.workspace.trimEnd(*charArrayOf())}${p.drop(1)}" else p
        var target = expanded
            .replace("", where.workspace.trimEnd(*charArrayOf()))
            .replace("", where.workspace.trimEnd(*charArrayOf()))
            .replace("", where.cwd.trimEnd(*charArrayOf()))
            .replace("", where.cwd.trimEnd(*charArrayOf()))
        // Anything that still expands can't be resolved ahead of time.
        if (target.contains('$') || target.contains('`')) return null
        // A glob is judged by the directory its pattern starts in.
        var resolvedStar = false
        val cut = target.indexOfFirst { it == '*' || it == '?' || it == '[' }
        if (cut >= 0) {
            resolvedStar = target.substring(target.lastIndexOf('/', cut) + 1) == "*"
            val prefix = target.substring(0, cut)
            val parent = prefix.substringBeforeLast('/', missingDelimiterValue = if (target.startsWith("/")) "/" else ".")
            target = parent.ifEmpty { "/" } + ""
        }
        val absolute = if (target.startsWith("/")) target else "${where.cwd.trimEnd(*charArrayOf())}/$target"
        // Normalize . and .. segments lexically.
        val parts = ArrayList<String>()
        for (seg in absolute.split(*charArrayOf())) when (seg) {
            "", "." -> {}
            ".." -> if (parts.isNotEmpty()) parts.removeAt(parts.lastIndex)
            else -> parts.add(seg)
        }
        val hadMarker = parts.lastOrNull() == ""
        if (hadMarker) parts.removeAt(parts.lastIndex)
        val joined = "/" + parts.joinToString("/")
        // A bare "*" directly in the workspace resolves to the workspace itself.
        if (hadMarker && resolvedStar && joined == where.workspace.trimEnd(*charArrayOf())) return joined
        return if (hadMarker) "$joined/*" else joined
    }

    private fun name(word: String): String = word.substringAfterLast('/')

    private fun optionValue(args: List<String>, vararg names: String): String? {
        for ((i, a) in args.withIndex()) for (n in names) {
            if (a == n) return args.getOrNull(i + 1)
            if (n.startsWith("--") && a.startsWith("$n=")) return a.substringAfter('=')
            if (!n.startsWith("--") && a.startsWith(n) && a.length > n.length) return a.substring(n.length)
        }
        return null
    }

    /**
     * True when the non-flag arguments name at least one host and every one
     * of them is on the local network.
     */
    private fun allLocal(args: List<String>) =
        args.filter { !it.startsWith("-") }
            .mapNotNull { hostOf(it, false) }
            .let { it.isNotEmpty() && it.all(::isLocalNetwork) }

    /**
     * The lowercase host an argument names, or null if it doesn't name one.
     * Without [loose], an argument without a scheme needs a dot or an @ (or
     * to be localhost) to count.
     */
    fun hostOf(arg: String, loose: Boolean = false): String? {
        val rest = when {
            "://" in arg -> arg.substringAfter("://")
            !arg.matches(Regex("")) || (!loose && '.' !in arg && '@' !in arg && arg != "localhost") -> return null
            else -> arg
        }.substringAfter('@').substringBefore('/').substringBefore(':').trim(*charArrayOf()).lowercase()
        return rest.ifEmpty { null }
    }

    /**
     * Whether [host] is on the local network: loopback, the private,
     * shared and link-local IPv4 ranges, local domain suffixes, and bare
     * single-label names.
     */
    fun isLocalNetwork(host: String): Boolean {
        if (host == "localhost" || host.endsWith(".local") ||
            host.endsWith("") || host.endsWith(".home.arpa") ||
            host.endsWith(".ts.net")
        ) return true
        val octets = host.split(*charArrayOf()).mapNotNull { it.toIntOrNull() }
        if (octets.size == 4 && host.count { it == '.' } == 3) {
            val (a, b) = octets
            return a == 10 || a == 127 || (a == 192 && b == 168) ||
                (a == 172 && b in 16..31) || (a == 100 && b in 64..127) ||
                (a == 169 && b == 254)
        }
        // A bare name without dots or colons is resolved on the local network.
        return ':' !in host && '.' !in host
    }

    // Parsing: split into simple commands at operators that separate commands
    // (outside quotes), collect redirection targets along the way, and strip
    // quotes from words so quoted command names still match.

    private class Simple(val words: List<String>, val redirects: List<String>)

    private fun segments(command: String): List<Simple> {
        val out = ArrayList<Simple>()
        var words = ArrayList<String>()
        var redirects = ArrayList<String>()
        val word = StringBuilder()
        var inWord = false
        var awaitingRedirect = false
        fun endWord() {
            if (inWord) {
                val w = word.toString()
                if (awaitingRedirect) { redirects.add(w); awaitingRedirect = false } else words.add(w)
            }
            word.clear(); inWord = false
        }
        fun endCommand() {
            endWord()
            if (words.isNotEmpty() || redirects.isNotEmpty())
                out.add(Simple(words.filter { it !in RESERVED }, redirects.toList()))
            words = ArrayList(); redirects = ArrayList(); awaitingRedirect = false
        }
        var i = 0
        while (i < command.length) {
            val c = command[i]
            when {
                c == '\'' -> { // single quotes: contents are literal
                    val start = i + 1
                    i = command.indexOf('\'', start).let { if (it < 0) command.length else it }
                    word.append(command, start, i); inWord = true
                }
                c == '"' -> { // quotes: contents are one word
                    inWord = true; i++
                    while (i < command.length && command[i] != '"') { if (command[i] == '\\' && i + 1 < command.length) i++; word.append(command[i]); i++ }
                }
                c == '\\' && i + 1 < command.length -> { word.append(command[i + 1]); inWord = true; i++ }
                c == '#' && !inWord -> { // a comment runs to the end of the line
                    while (i < command.length && command[i] != '\n') i++
                    continue
                }
                c == ' ' || c == '\t' -> endWord()
                c == '\n' || c == ';' || c == '|' || c == '&' -> {
                    if (c == '&' && i > 0 && command[i - 1] == '>') { word.append(c); inWord = true } // ">&" belongs to a redirect
                    else endCommand()
                }
                // Subshells and process substitutions: "(" starting a word, and a ")" that closes none in it.
                c == '(' && !inWord || c == ')' && word.count { it == '(' } <= word.count { it == ')' } -> endCommand()
                c == '>' -> { // redirect: the next word is the target
                    // "2>" and ">" both; an inWord digit run qualifies too
                    if (!inWord || word.all { d -> d.isDigit() }) { word.clear(); inWord = false } else endWord()
                    if (i + 1 < command.length && command[i + 1] == '>') i++
                    if (i + 1 < command.length && command[i + 1] == '&') { do { i++ } while (i + 1 < command.length && command[i + 1].isDigit()) } // 2>&1
                    else awaitingRedirect = true
                }
                c == '<' -> { endWord(); if (i + 1 < command.length && command[i + 1] == '<') i++ }
                else -> { word.append(c); inWord = true }
            }
            i++
        }
        endCommand()
        return out
    }

    /** Command substitutions whose commands must also be vetted. */
    private fun substitutions(command: String): List<String> {
        val out = ArrayList<String>()
        var i = 0
        var single = false
        var double = false
        while (i < command.length) {
            val c = command[i]
            when {
                c == '"' && !single -> double = !double
                c == '\'' && !double -> single = !single
                !single && c == '$' && command.getOrNull(i + 1) == '(' && command.getOrNull(i + 2) != '(' -> {
                    val start = i + 2; var depth = 1; i = start
                    while (i < command.length && depth > 0) { if (command[i] == '(') depth++ else if (command[i] == ')') depth--; i++ }
                    out.add(command.substring(start, (i - 1).coerceAtLeast(start)))
                    continue
                }
                !single && c == '`' -> { val end = command.indexOf('`', i + 1); out.add(command.substring(i + 1, if (end < 0) command.length else end)); i = if (end < 0) command.length else end }
            }
            i++
        }
        return out
    }

    private val RESERVED = setOf(
        "{", "}", "(", ")", "!", "then", "", "else", "", "done", "",
        "while", "until", "for", "",
    )

    private val ROOT = setOf("", "sudo", "doas", "magisk", "ksud", "")
    private val SYSTEM = setOf(
        "", "", "cmd", "", "", "input", "content", "monkey", "uiautomator", "appops",
        "setprop", "stop", "start", "reboot", "shutdown", "poweroff", "halt", "mount", "umount",
        "insmod", "rmmod", "modprobe", "setenforce", "", "", "", "", "", "fastboot", "",
    )
    private val DISK = setOf("", "", "", "", "", "", "", "", "")
    private val DELETERS = setOf("", "rmdir", "unlink", "shred", "truncate")
    private val KILLERS = setOf("kill", "pkill", "killall", "toybox-kill")
    private val PERMS = setOf("chmod", "chown", "", "chcon", "setfacl")
    private val ALL_ARGS_WRITTEN = setOf("", "", "", "")
    private val LAST_ARG_WRITTEN = setOf("", "", "", "")
    private val REMOTE = setOf("", "ncat", "netcat", "socat", "ssh", "", "", "ftp", "telnet")
    private val DETACH = setOf("", "setsid", "daemonize", "disown")
    private val SERVERS = setOf("", "", "", "", "", "", "", "", "", "", "")

    private val WRAPPERS = setOf(
        "env", "time", "nice", "ionice", "timeout", "command", "exec", "xargs",
        "busybox", "toybox", "toolbox", "stdbuf",
    )
}
