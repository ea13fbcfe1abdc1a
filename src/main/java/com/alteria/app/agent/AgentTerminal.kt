package com.alteria.app.agent

import android.content.Context
import com.termux.terminal.TerminalSession
import com.termux.terminal.TerminalSessionClient
import com.termux.view.TerminalView
import java.io.File
import kotlinx.coroutines.delay

/**
 * A chat's own shell. Its HOME and start folder is the chat's workspace (filesDir/workspaces/<id>);
 * BusyBox and Python are put on PATH when the app ships them. The agent's commands are typed into
 * the same session the user watches on the terminal screen.
 */
class AgentTerminal(private val context: Context, chatId: String) {

    class Busy(message: String) : Exception(message)

    class Result(val output: String, val exitCode: Int, val timedOut: Boolean)

    val workspace: File = File(context.filesDir, "workspaces/$chatId").apply { mkdirs() }

    private var view: TerminalView? = null

    val session: TerminalSession = run {
        val bin = BusyBox.install(context)
        if (bin != null) Python.install(context)?.let { Python.link(context, bin) }
        val history = File(context.filesDir, "terminal/history-$chatId").apply { parentFile?.mkdirs() }
        val path = listOfNotNull(bin?.path, System.getenv("PATH") ?: "/system/bin:/usr/bin:/bin").joinToString(":")
        TerminalSession(
            SHELL.first { File(it).canExecute() }, workspace.path, arrayOf("-i"),
            arrayOf("HOME=${workspace.path}", "PATH=$path", "PS1=$PROMPT", "HISTFILE=${history.path}",
                "TERM=dumb", "TMPDIR=${context.cacheDir.path}") + Python.env(context),
            object : TerminalSessionClient {
                override fun onTextChanged(changedSession: TerminalSession) { view?.let { v -> v.post { v.onScreenUpdated() } } }
                override fun onSessionFinished(finishedSession: TerminalSession) {}
            },
        )
    }

    @Volatile private var running = false
    private var runs = 0

    /** The shell's current folder (the workspace until a command changes it). */
    val cwd: String get() = runCatching { File("/proc/${session.pid}/cwd").canonicalPath }.getOrNull() ?: workspace.path

    /** Whether [pid] is the shell or a process it started. */
    fun isOwnProcess(pid: Int): Boolean =
        pid == session.pid || ProcessHandle.of(session.pid.toLong()).map { h -> h.descendants().anyMatch { it.pid() == pid.toLong() } }.orElse(false)

    /**
     * Types [command] into the shell and waits for it to finish, [onOutput] getting its output so
     * far. Past [timeoutMs] it is interrupted with Ctrl-C. Throws [Busy] while another runs.
     */
    suspend fun run(command: String, timeoutMs: Long, onOutput: (String) -> Unit = {}): Result {
        synchronized(this) {
            if (running) throw Busy("The terminal is still running another command. Wait for it or stop it first.")
            running = true
        }
        try {
            // A new shell first greets and shows its prompt; a command typed before that would
            // have the greeting in its output.
            val start0 = System.currentTimeMillis()
            while (runs == 0 && PROMPT !in session.transcriptText && session.isRunning &&
                System.currentTimeMillis() - start0 < GRACE_MS) delay(POLL_MS)
            val token = "::done-${++runs}-${System.nanoTime()}"
            val done = Regex(Regex.escape(token) + ":(\\d+)")
            val typed = "$command\nprintf '\\n%s:%s\\n' '$token' \"$?\""
            val start = session.getTranscriptBytes().size
            fun raw() = session.getTranscriptBytes().let { it.copyOfRange(minOf(start, it.size), it.size) }
            session.write("$typed\n")
            val began = System.currentTimeMillis()
            var timedOut = false
            var shown = ""
            while (true) {
                val text = String(raw())
                done.find(text)?.let { m ->
                    return Result(TerminalText.commandOutput(raw(), typed, PROMPT, token).trimEnd(), m.groupValues[1].toInt(), timedOut)
                }
                val elapsed = System.currentTimeMillis() - began
                if (!timedOut && elapsed > timeoutMs) { timedOut = true; session.write("\u0003") }
                if (timedOut && elapsed > timeoutMs + GRACE_MS || !session.isRunning)
                    return Result(TerminalText.commandOutput(raw(), typed, PROMPT, token).trimEnd(), -1, timedOut)
                val soFar = TerminalText.commandOutput(raw(), typed, PROMPT, token).trimEnd()
                if (soFar != shown) { shown = soFar; onOutput(soFar) }
                delay(POLL_MS)
            }
        } finally {
            running = false
        }
    }

    /** Shows this session in [v]. */
    fun attach(v: TerminalView) { view = v; v.attachSession(session) }

    fun detach(v: TerminalView) { if (view === v) view = null }

    fun close() = session.finishIfRunning()

    private companion object {
        val SHELL = listOf("/system/bin/sh", "/bin/sh")
        const val PROMPT = "$ "
        const val POLL_MS = 50L
        const val GRACE_MS = 5_000L
    }
}
