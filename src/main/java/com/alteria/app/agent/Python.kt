package com.alteria.app.agent

import android.content.Context
import android.system.Os
import android.util.Log
import java.io.File
import java.util.zip.ZipInputStream

// Installs CPython under filesDir and exposes it as python commands on the
// agent shell PATH. The interpreter launcher ships as libpython3exe.so in
// nativeLibraryDir; the stdlib is unpacked from the python-stdlib.zip asset.
object Python {
    private var version: String? = null
    const val DIR = "python"
    private const val CERTS = "cacert.pem"

    private fun launcher(app: Context) = File(app.applicationInfo.nativeLibraryDir, "libpython3exe.so")

    fun version(app: Context) = version
        ?: runCatching { app.assets.open("python-version.txt").bufferedReader().readText().trim() }
            .getOrDefault("3").also { version = it }

    // Part of the install stamp: a mismatch on the existing home() triggers
    // a full reinstall.
    private const val SETUP = 2

    fun home(app: Context) = File(app.filesDir, DIR)

    // Installs the stdlib on first use; null when the launcher isn't bundled
    // or setup fails.
    @Synchronized
    fun install(app: Context): File? = runCatching {
        // This return leaves install itself, since runCatching is inline.
        launcher(app).takeIf(File::exists) ?: return null
        val home = home(app)
        val stamp = File(home, ".installed")
        // Version and SETUP form the stamp, e.g. "3.12.1/2"; changing either forces a reinstall.
        val signature = "${version(app)}/$SETUP"
        if (stamp.exists() && stamp.readText() == signature) return home
        home.deleteRecursively()
        home.mkdirs()
        app.assets.open("python-stdlib.zip").use { input ->
            ZipInputStream(input.buffered()).use { zip ->
                val root = home.canonicalPath + File.separator
                while (true) {
                    val entry = zip.nextEntry ?: break
                    val target = File(home, entry.name)
                    // root ends in a separator so a sibling such as python2 can't pass the prefix
                    // test; entries resolving outside home are skipped.
                    if (!target.canonicalPath.startsWith(root)) continue // zip slip
                    if (entry.isDirectory) {
                        target.mkdirs()
                    } else {
                        target.parentFile?.mkdirs()
                        target.outputStream().use(zip::copyTo)
                    }
                }
            }
        }
        writeCertificates(home)
        // Written last: a failed extraction leaves no stamp, so the next call wipes and retries.
        stamp.writeText(signature)
        home
    }.onFailure { Log.w("LocalTerminal", "python setup failed", it) }.getOrNull()

    // Collects the device's system CA certificates into one PEM file, which
    // env() points SSL_CERT_FILE at.
    private fun writeCertificates(home: File) {
        val dir = listOf("/apex/com.android.conscrypt/cacerts", "/system/etc/security/cacerts")
            .map(::File).firstOrNull { it.list()?.isNotEmpty() == true } ?: return
        File(home, CERTS).bufferedWriter().use { out ->
            dir.listFiles()?.sortedBy(File::getName)?.forEach { cert ->
                val text = runCatching { cert.readText() }.getOrNull() ?: return@forEach
                val begin = text.indexOf("-----BEGIN CERTIFICATE-----")
                val end = text.indexOf("-----END CERTIFICATE-----")
                // Skips files without a BEGIN/END pair; only the first certificate in each file is
                // copied.
                if (begin < 0 || end <= begin) return@forEach
                out.write(text.substring(begin, end + "-----END CERTIFICATE-----".length) + "\n")
            }
        }
    }

    // Exposes python, python3 and the major.minor name as symlinks onto the
    // nativeLibraryDir launcher in `bin`, replacing any that point elsewhere.
    fun link(app: Context, bin: File) {
        val target = launcher(app).takeIf(File::exists) ?: return
        // With version "3.12.1" the third name is python3.12.
        for (name in listOf("python3", "python", "python${version(app).substringBeforeLast('.')}")) {
            val link = File(bin, name)
            // readlink fails on a missing file or a non-link, so those are replaced too.
            if (runCatching { Os.readlink(link.path) }.getOrNull() != target.path) {
                link.delete()
                runCatching { Os.symlink(target.path, link.path) }
            }
        }
    }

    // Environment the interpreter needs when run from the agent shell.
    fun env(app: Context): Array<String> =
        if (launcher(app).exists()) arrayOf(
            "PYTHONHOME=${home(app).path}",
            "LD_LIBRARY_PATH=${app.applicationInfo.nativeLibraryDir}",
            "SSL_CERT_FILE=${File(home(app), CERTS).path}",
        ) else emptyArray()
}
