package com.alteria.app.agent

import android.content.Context
import android.system.Os
import android.util.Log
import java.io.File

object BusyBox {
    // The BusyBox binary ships as a native library, so it lives in
    // nativeLibraryDir. Its applets are exposed to the agent shell as
    // symlinks to that library in filesDir/terminal/bin.
    fun install(app: Context): File? = runCatching {
        val busybox = File(app.applicationInfo.nativeLibraryDir, "libbusybox.so")
        if (!busybox.exists()) return null
        val dir = File(app.filesDir, "terminal/bin")
        val stamp = File(dir, ".installed")
        // Path and size identify the bundled binary; a change in either wipes and rebuilds every
        // link.
        val signature = "${busybox.path}:${busybox.length()}"
        if (stamp.exists() && stamp.readText() == signature) return dir
        dir.deleteRecursively()
        dir.mkdirs()
        val cli = File(dir, "busybox")
        Os.symlink(busybox.path, cli.path)
        val applets = ProcessBuilder(cli.path, "--list").redirectErrorStream(true).start()
            .inputStream.bufferedReader().readLines().map(String::trim)
        // Skips blank lines and names with a slash, keeping every link directly in dir.
        applets.filter { it.isNotEmpty() && !it.contains('/') }.forEach { name ->
            if (name == "busybox") return@forEach
            runCatching { Os.symlink(busybox.path, File(dir, name).path) }
        }
        // Written last, so an interrupted setup leaves no stamp and is redone.
        stamp.writeText(signature)
        dir
    }.onFailure { Log.w("LocalTerminal", "busybox setup failed", it) }.getOrNull()
}
