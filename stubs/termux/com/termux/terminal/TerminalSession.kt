/*
 * STAND-IN for the terminal emulator library's TerminalSession (no registry serves that library):
 * only the members this app calls. It runs the machine's shell through pipes instead of a
 * pseudo-terminal, so it does a terminal's two small jobs itself: it echoes what is typed into the
 * transcript, and Ctrl-C (ETX) interrupts the shell's running commands. No escape sequences are
 * interpreted; the transcript is the bytes as they came.
 */
package com.termux.terminal

import java.io.ByteArrayOutputStream
import java.io.File

class TerminalSession(
    shellPath: String,
    cwd: String,
    args: Array<String>,
    env: Array<String>,
    private val client: TerminalSessionClient,
) {
    private val process: Process = ProcessBuilder(listOf(shellPath) + args)
        .directory(File(cwd))
        .redirectErrorStream(true)
        .apply {
            environment().clear()
            env.forEach { e -> e.split('=', limit = 2).takeIf { it.size == 2 }?.let { environment()[it[0]] = it[1] } }
        }
        .start()
    private val transcript = ByteArrayOutputStream()

    /** The shell's process id. */
    val pid: Int get() = process.pid().toInt()

    val isRunning: Boolean get() = process.isAlive

    init {
        Thread({
            val buf = ByteArray(8192)
            val input = process.inputStream
            while (true) {
                val n = try { input.read(buf) } catch (_: Exception) { -1 }
                if (n < 0) break
                synchronized(transcript) { transcript.write(buf, 0, n) }
                client.onTextChanged(this)
            }
            client.onSessionFinished(this)
        }, "terminal-$pid").apply { isDaemon = true }.start()
    }

    /** Everything the session has shown so far. */
    fun getTranscriptBytes(): ByteArray = synchronized(transcript) { transcript.toByteArray() }

    val transcriptText: String get() = String(getTranscriptBytes())

    /** Types [data] into the session: echoed, then given to the shell; ETX interrupts what runs. */
    fun write(data: String) {
        if (!process.isAlive) return
        val interrupt = '\u0003' in data
        val text = data.replace("\u0003", "")
        synchronized(transcript) { transcript.write((if (interrupt) "^C\n" else "").plus(text).toByteArray()) }
        client.onTextChanged(this)
        if (interrupt) process.toHandle().descendants().forEach { it.destroy() }
        if (text.isNotEmpty()) runCatching { process.outputStream.apply { write(text.toByteArray()); flush() } }
    }

    fun finishIfRunning() {
        process.toHandle().descendants().forEach { it.destroyForcibly() }
        process.destroyForcibly()
    }
}
