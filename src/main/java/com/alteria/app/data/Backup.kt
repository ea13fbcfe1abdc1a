/*
 * Packs app data into a password-protected zip and restores it in three steps. write streams a
 * manifest, optional API keys, one typed JSON entry per preferences file and every non-regenerated
 * file under filesDir, all through one local entry helper. read decrypts a backup into a staging
 * directory and checks the manifest only after every entry is extracted. apply then replaces
 * filesDir with the staged files and passes each restored preferences map to a caller callback.
 * prefsToJson and prefsFromJson form the round trip for preference values, and read must succeed
 * before apply, since apply moves whatever sits under staging and deletes staging afterwards.
 */
package com.alteria.app.data

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import net.lingala.zip4j.exception.ZipException
import net.lingala.zip4j.io.inputstream.ZipInputStream
import net.lingala.zip4j.io.outputstream.ZipOutputStream
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.AesKeyStrength
import net.lingala.zip4j.model.enums.CompressionMethod
import net.lingala.zip4j.model.enums.EncryptionMethod
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pocket Agent's backup format: an AES-256 password-protected zip.
 *
 * Entries:
 *   local-backup.json              format, app id, version, created
 *   keys.json                      API keys, if any
 *   prefs/<file>.json              one per SharedPreferences file
 *   files/<relative path>          everything under filesDir, minus the
 *                                  regenerated folders below
 */
object Backup {
    /**
     * Entry names shared by write and read; read compares entry names to these exactly.
     */
    const val MANIFEST = "local-backup.json"
    const val KEYS = "keys.json"

    /**
     * Paths (relative to filesDir) that are left out of the backup.
     */
    internal fun regenerated(rel: String) =
        rel.startsWith("terminal/bin/") || rel.startsWith("python/")

    /**
     * Highest manifest format read accepts; a larger value is rejected, while a missing one reads
     * as 0 and passes.
     */
    private const val FORMAT = 1

    /**
     * SharedPreferences values → JSON with explicit type tags, so Long
     * and Set<String> survive.
     */
    fun prefsToJson(values: Map<String, Any?>): JSONObject = JSONObject().apply {
        for ((k, v) in values) {
            // Null values and unsupported types skip the key via continue; Set elements become
            // strings through toString, so any Set comes back as Set<String>.
            val entry: Pair<String, Any> = when (v) {
                is Boolean -> "b" to v
                is Int -> "i" to v
                is Long -> "l" to v
                is Float -> "f" to v.toDouble()
                is Set<*> -> "ss" to JSONArray(v.map { it.toString() })
                is String -> "s" to v
                else -> continue
            }
            // For example, a Long 5 under key n becomes {"n":{"t":"l","v":5}}; without the tag,
            // reading 5 back from JSON could not tell an Int from a Long.
            put(k, JSONObject().put("t", entry.first).put("v", entry.second))
        }
    }

    /**
     * Inverse of prefsToJson: floats were widened to double and are narrowed back with toFloat,
     * and string sets are rebuilt as sets.
     */
    @Suppress("UNCHECKED_CAST")
    fun prefsFromJson(o: JSONObject): Map<String, Any> {
        val out = mutableMapOf<String, Any>()
        // Keys with an unknown tag are skipped; a missing t or v throws JSONException, which read
        // turns into BadBackup.
        for (k in o.keys()) {
            val item = o.getJSONObject(k)
            out[k] = when (item.getString("t")) {
                "b" -> item.getBoolean("v")
                "i" -> item.getInt("v")
                "l" -> item.getLong("v")
                "f" -> item.getDouble("v").toFloat()
                "ss" -> item.getJSONArray("v").let { a ->
                    (0 until a.length()).map { a.getString(it) }.toSet()
                }
                "s" -> item.getString("v")
                else -> continue
            }
        }
        return out
    }

    /**
     * Writes a backup to [out]. Streams entries; peak memory is one
     * buffer, not file-size. [progress] gets cumulative file bytes.
     */
    fun write(
        out: OutputStream,
        password: CharArray,
        version: String,
        filesDir: File,
        prefs: Map<String, Map<String, Any?>>,
        apiKeys: Map<String, String> = emptyMap(),
        progress: (bytes: Long) -> Unit = {}
    ) {
        // An empty password throws IllegalArgumentException before anything is written to out.
        require(password.isNotEmpty()) { "A password is needed" }
        // Counts file bytes across all files, not per file; manifest, keys and prefs bytes are not
        // included.
        var done = 0L
        ZipOutputStream(out, password).use { zip ->
            fun entry(name: String, writer: (OutputStream) -> Unit) {
                // Every entry, manifest included, gets the same DEFLATE and AES-256 parameters, so
                // the password is needed to read any of them.
                zip.putNextEntry(ZipParameters().apply {
                    fileNameInZip = name
                    compressionMethod = CompressionMethod.DEFLATE
                    isEncryptFiles = true
                    encryptionMethod = EncryptionMethod.AES
                    aesKeyStrength = AesKeyStrength.KEY_STRENGTH_256
                })
                writer(zip)
                // The entry is closed before the next putNextEntry so each entry's data is
                // finished on its own.
                zip.closeEntry()
            }

            entry(MANIFEST) {
                it.write(
                    JSONObject()
                        .put("format", FORMAT)
                        .put("app", "ai.latenthorizons.alteria")
                        .put("version", version)
                        .put("created", System.currentTimeMillis())
                        .toString(2).toByteArray(Charsets.UTF_8)
                )
            }
            if (apiKeys.isNotEmpty()) {
                // API keys travel as plaintext inside the encrypted zip.
                entry(KEYS) { it.write(JSONObject(apiKeys).toString(2).toByteArray(Charsets.UTF_8)) }
            }
            for ((file, values) in prefs) {
                entry("prefs/$file.json") {
                    it.write(prefsToJson(values).toString(2).toByteArray(Charsets.UTF_8))
                }
            }
            // walkTopDown also yields directories and filesDir itself; the isFile filter keeps
            // only regular files, so empty directories are not stored.
            filesDir.walkTopDown()
                .filter {
                    // invariantSeparatorsPath uses '/' separators, so the regenerated prefixes
                    // match and zip names read the same on any platform.
                    it.isFile && !regenerated(
                        it.relativeTo(filesDir).invariantSeparatorsPath
                    )
                }
                .forEach { file ->
                    val rel = "files/" + file.relativeTo(filesDir).invariantSeparatorsPath
                    entry(rel) { out ->
                        file.inputStream().use { src ->
                            val buf = ByteArray(64 * 1024)
                            while (true) {
                                val n = src.read(buf)
                                if (n < 0) break
                                out.write(buf, 0, n)
                                // For example, files of 100 KB and 50 KB may report 65536, 102400,
                                // then 153600 as chunks arrive.
                                done += n
                                progress(done)
                            }
                        }
                    }
                }
        }
    }

    /** What [read] extracted: the staging dir, the backup's version,
     *  its prefs and its API keys. */
    class Contents(
        val staging: File,
        val version: String,
        val prefs: Map<String, Map<String, Any>>,
        val apiKeys: Map<String, String> = emptyMap()
    ) {
        val files: File get() = File(staging, "files")
    }

    class BadBackup(message: String) : Exception(message)

    /**
     * Streams [input], decrypting into [staging]. Throws [BadBackup]
     * on wrong password or a foreign zip. Partial staging is cleaned
     * up on failure.
     */
    fun read(
        input: InputStream,
        password: CharArray,
        staging: File,
        progress: (bytes: Long) -> Unit = {}
    ): Contents {
        // Clearing first keeps leftovers from an earlier restore out of this one.
        staging.deleteRecursively()
        staging.mkdirs()
        // The canonical base resolves links and dots, so the prefix check below compares real
        // paths.
        val stagingCanonical = staging.canonicalFile
        val prefs = mutableMapOf<String, Map<String, Any>>()
        val keys = mutableMapOf<String, String>()
        var manifest: JSONObject? = null
        var done = 0L
        try {
            ZipInputStream(input, password).use { zip ->
                var e = zip.nextEntry
                while (e != null) {
                    val rel = e.fileName
                    when {
                        // Directory entries are skipped because file parents are created with
                        // mkdirs; entries matching no branch are ignored.
                        e.isDirectory -> {}
                        rel == MANIFEST ->
                            manifest = JSONObject(zip.readBytes().toString(Charsets.UTF_8))
                        rel == KEYS -> JSONObject(zip.readBytes().toString(Charsets.UTF_8)).let { jo ->
                            jo.keys().forEach { k ->
                                jo.optString(k).takeIf { it.isNotBlank() }?.let { keys[k] = it }
                            }
                        }
                        rel.startsWith("prefs/") && rel.endsWith(".json") ->
                            prefs[rel.removePrefix("prefs/").removeSuffix(".json")] =
                                prefsFromJson(JSONObject(zip.readBytes().toString(Charsets.UTF_8)))
                        rel.startsWith("files/") -> {
                            // For example, files/../../x resolves outside staging and fails the
                            // prefix check; appending the separator also stops a sibling like
                            // staging2 from matching.
                            val out = File(stagingCanonical, rel).canonicalFile
                            // Zip means zip-slip: never write outside staging.
                            if (!out.path.startsWith(stagingCanonical.path + File.separator))
                                throw BadBackup("This file isn't a Pocket Agent backup.")
                            out.parentFile?.mkdirs()
                            FileOutputStream(out).use { dst ->
                                val buf = ByteArray(64 * 1024)
                                while (true) {
                                    val n = zip.read(buf)
                                    if (n < 0) break
                                    dst.write(buf, 0, n)
                                    done += n
                                    progress(done)
                                }
                            }
                        }
                    }
                    e = zip.nextEntry
                }
            }
            // The manifest is checked only after all entries are staged; a rejection still removes
            // them through the catch below.
            val m = manifest
            // App ids whose backups are accepted.
            val expectedApps = setOf(
                "ai.latenthorizons.alteria",
                "com.alteria.app",
                "com.agent007.app"
            )
            if (m == null || m.optString("app") !in expectedApps)
                throw BadBackup("This file isn't a Pocket Agent backup.")
            // A backup without a format field reads as 0 here and is accepted.
            if (m.optInt("format") > FORMAT)
                throw BadBackup(
                    "This backup was made by a newer Pocket Agent (${m.optString("version")}). " +
                        "Update Pocket Agent first."
                )
            return Contents(staging, m.optString("version"), prefs, keys)
        } catch (e: BadBackup) {
            staging.deleteRecursively()
            throw e
        } catch (e: ZipException) {
            staging.deleteRecursively()
            // A wrong password is recognised either by zip4j's error type or by the word password
            // in its message.
            if (e.type == ZipException.Type.WRONG_PASSWORD ||
                e.message?.contains("password", ignoreCase = true) == true
            )
                throw BadBackup("Wrong password.")
            throw BadBackup("This file couldn't be read: ${e.message}")
        } catch (e: Exception) {
            staging.deleteRecursively()
            throw BadBackup("This file couldn't be read (${e.javaClass.simpleName}).")
        }
    }

    /**
     * Swaps staging into [filesDir] and hands the prefs to [writePrefs]
     * (file, values).
     */
    fun apply(
        contents: Contents,
        filesDir: File,
        writePrefs: (String, Map<String, Any>) -> Unit
    ) {
        // Everything under filesDir is deleted, including regenerated paths that write never
        // stored, so those are not restored.
        filesDir.listFiles()?.forEach { it.deleteRecursively() }
        contents.files.listFiles()?.forEach { child ->
            val dst = File(filesDir, child.name)
            // renameTo moves the staged child in place; when it returns false, the
            // copy-then-delete path below does the move instead.
            if (!child.renameTo(dst)) {
                // Rename failed: fall back to copy, then drop the staged copy.
                child.copyRecursively(dst, overwrite = true)
                child.deleteRecursively()
            }
        }
        // Prefs are handed over only after the files have been moved.
        for ((file, values) in contents.prefs) writePrefs(file, values)
        // Staging is removed at the end, so the Contents cannot be applied a second time.
        contents.staging.deleteRecursively()
    }
}
