/*
 * Builds the backup screen, which exports the app's data to a password-protected ZIP and restores
 * it from one, plus the helpers that read and write preferences and vault keys and restart the
 * app. BackupPage keeps the form and status state, then hands three MutableState holders to
 * exportBackup and importBackup so they can report progress, failure and a result message back to
 * the screen. Export writes either to a MediaStore Downloads entry (API 29+) or to a document the
 * user creates, and importing goes through a file picker and a confirmation dialog. While busy
 * holds a message, the export, choose and restore buttons stay disabled.
 */
package com.alteria.app.ui

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.alteria.app.AppState
import com.alteria.app.data.KeyVault
import com.alteria.app.data.Provider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Backup & restore: export the app's data (chats, attachments, memories, profile,
 * settings) to one password-protected ZIP, and bring one back.
 */
@Composable
fun BackupPage(vm: AppState) {
    val c = MaterialTheme.colorScheme
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // These are kept as MutableState objects, not only as delegated vars, because exportBackup and
    // importBackup receive the holders themselves and update them from their own code. A non-null
    // busy means an operation is running, and its text is what the progress banner shows.
    val busyState = remember { mutableStateOf<String?>(null) }
    val resultState = remember { mutableStateOf<String?>(null) }
    val failedState = remember { mutableStateOf(false) }
    var busy by busyState
    var result by resultState
    var failed by failedState

    // Restore stays disabled while a reply is being generated or memories are being tidied, so the
    // data isn't replaced while they are in use.
    val anyAgent = vm.generating || vm.tidying

    // export form
    var pw by remember { mutableStateOf("") }
    var pw2 by remember { mutableStateOf("") }
    var showPw by remember { mutableStateOf(false) }
    // Carry the API keys too (encrypted like everything else), for a fully restorable backup.
    var withKeys by remember { mutableStateOf(false) }

    // Needs at least six characters and an exact match. For example, "abc123" entered twice
    // passes, "abc12" fails on length, and "abc123" against "abc124" fails on matching. The import
    // password only has to be non-empty.
    val pwValid = pw.length >= 6 && pw == pw2

    /** Run an export off the main thread, wiring progress + the result banner. */
    fun runExport(open: () -> Pair<OutputStream, String>?) {
        // The password and the optional keys are captured when the export is clicked, before the
        // coroutine starts, so later edits to the form don't affect an export already running.
        val password = pw.toCharArray()
        val keys = if (withKeys) readAllKeys(ctx) else emptyMap()
        busy = "Exporting…"
        result = null
        // The scope comes from rememberCoroutineScope, so it is tied to this page and is cancelled
        // when the page leaves composition.
        scope.launch {
            // A null destination fails the export, so it reaches the same failure banner as any
            // other error.
            val outcome = withContext(Dispatchers.IO) { exportBackup(open, password, ctx, keys, busyState) }
            busy = null
            failed = outcome.isFailure
            result = outcome.fold(
                onSuccess = { where -> "Saved to $where. Keep the password: without it the file can't be opened." },
                onFailure = { err -> "Export failed: ${err.message}" }
            )
            // The passwords are cleared only after a success, so a failed export can be retried
            // without typing them again.
            if (outcome.isSuccess) {
                pw = ""
                pw2 = ""
            }
        }
    }

    // Below API 29 there is no MediaStore Downloads collection, so the user picks where to save the file.
    val saveLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip")
    ) { uri ->
        if (uri != null) {
            // A null stream from the resolver makes the opener return null, which takes the same
            // path as a refused Downloads entry.
            runExport {
                ctx.contentResolver.openOutputStream(uri)?.let { it to "the file you chose" }
            }
        }
    }

    // import form
    var importUri by remember { mutableStateOf<Uri?>(null) }
    var importName by remember { mutableStateOf("") }
    var importPw by remember { mutableStateOf("") }
    var confirmReplace by remember { mutableStateOf(false) }

    // The chosen URI is only stored here, and nothing is read until Restore is confirmed. The name
    // falls back to "Backup file" when the provider gives no display name, and clearing result
    // hides the previous banner.
    val importLauncher = rememberLauncherForActivityResult(OpenInAlteRiaData()) { uri ->
        if (uri != null) {
            importUri = uri
            importName = displayName(ctx, uri) ?: "Backup file"
            result = null
        }
    }

    Section("Backup") {
        Text(
            "Your chats, attachments, memories, profile, settings and learned voice words, in one "
            + "password-protected ZIP file. Use it to move Pocket Agent to another phone or to a new install.",
            style = MaterialTheme.typography.bodyMedium
        )
        Text(
            "Folder access for agents and phone control aren't included; Android asks for those again.",
            style = MaterialTheme.typography.bodySmall, color = c.onSurfaceVariant
        )
    }

    Section("Export") {
        Text(
            "Saved to Downloads/AlteRiaData on this phone. The file is encrypted (AES-256) "
            + "with the password you set here; it can't be opened without it, and it can't be "
            + "recovered if you forget it.",
            style = MaterialTheme.typography.bodySmall, color = c.onSurfaceVariant
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Include API keys", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            Switch(checked = withKeys, onCheckedChange = { withKeys = it })
        }
        Text(
            if (withKeys) "Your API keys go in the file too, so anyone with the file and its password "
            + "can spend on them. Delete the file once you've imported it."
            else "API keys stay out: paste them again after importing.",
            style = MaterialTheme.typography.bodySmall,
            color = if (withKeys) c.error else c.onSurfaceVariant
        )
        PasswordField("Password (6+ characters)", pw, showPw,
            { showPw = it }, { pw = it })
        PasswordField("Same password again", pw2, showPw,
            { showPw = it }, { pw2 = it })
        if (pw2.isNotEmpty() && pw != pw2) {
            Text("The passwords don't match.", style = MaterialTheme.typography.bodySmall,
                color = c.error)
        }
        Button(
            enabled = pwValid && busy == null,
            onClick = {
                if (Build.VERSION.SDK_INT >= 29) {
                    runExport { openInDownloads(ctx) }
                } else {
                    // backupName is only the suggested file name. If the user cancels the picker,
                    // the callback gets a null URI and no export starts.
                    saveLauncher.launch(backupName())
                }
            }
        ) { Text("Export backup") }
    }

    Section("Import") {
        Text(
            "Replaces the chats, memories, profile and settings on this phone with the ones in "
            + "the backup, then restarts Pocket Agent.",
            style = MaterialTheme.typography.bodySmall, color = c.onSurfaceVariant
        )
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedButton(
                enabled = busy == null,
                onClick = { importLauncher.launch(arrayOf("application/zip",
                    "application/x-zip-compressed", "application/octet-stream")) }
            ) { Text(if (importUri == null) "Choose backup file" else "Choose another") }
        }
        if (importUri != null) {
            Text(importName, style = MaterialTheme.typography.bodyMedium)
        }
        // All three password fields share showPw, so toggling visibility on any one of them
        // reveals or hides all of them.
        PasswordField("Backup password", importPw, showPw,
            { showPw = it }, { importPw = it })
        if (anyAgent) {
            Text("Wait for the current reply or memory tidy to finish.",
                style = MaterialTheme.typography.bodySmall, color = c.error)
        }
        Button(
            enabled = importUri != null && importPw.isNotEmpty() && busy == null && !anyAgent,
            onClick = { confirmReplace = true }
        ) { Text("Restore backup") }
    }

    // Progress and result banners appear below the sections. The result turns to the error colour
    // when failed is true.
    busy?.let {
        Section("") {
            Text(it, style = MaterialTheme.typography.bodyMedium)
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
    }
    result?.let {
        Section("") {
            Text(it, style = MaterialTheme.typography.bodyMedium,
                color = if (failed) c.error else c.onSurface)
        }
    }

    // The dialog closes before the URI check, so a missing URI just dismisses it without starting
    // anything.
    if (confirmReplace) {
        AlertDialog(
            onDismissRequest = { confirmReplace = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmReplace = false
                    val uri = importUri ?: return@TextButton
                    val password = importPw.toCharArray()
                    busy = "Checking the backup…"
                    result = null
                    // On success the app restarts with the restored data; a failure fills the banner.
                    scope.launch { importBackup(ctx, uri, password, busyState, failedState, resultState) }
                }) { Text("Replace", color = c.error) }
            },
            dismissButton = { TextButton(onClick = { confirmReplace = false }) { Text("Cancel") } },
            title = { Text("Replace everything?") },
            text = {
                Text(
                    "This deletes the chats, memories, profile notes and settings on this phone "
                    + "and puts the backup in their place. There's no undo. Continue?"
                )
            }
        )
    }
}

/**
 * A single-line text field that is masked unless show is true. The eye icon asks the caller to
 * flip show, because the field holds no state of its own.
 */
@Composable
private fun PasswordField(
    label: String, value: String, show: Boolean,
    onShow: (Boolean) -> Unit, onChange: (String) -> Unit
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (show) VisualTransformation.None
            else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        trailingIcon = {
            IconButton(onClick = { onShow(!show) }) {
                Icon(
                    if (show) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                    contentDescription = if (show) "Hide" else "Show"
                )
            }
        }
    )
}

/** Human-friendly file size. */
fun mb(bytes: Long): String = when {
    // Decimal units with integer division below one million: 999_999 gives "999 KB" and 1_500_000
    // gives "1.5 MB". format uses the default locale, so the decimal separator may be a comma.
    bytes < 1_000_000 -> "${bytes / 1_000} KB"
    else -> "%.1f MB".format(bytes / 1_000_000.0)
}

/**
 * The timestamp only goes down to the minute, so two exports in the same minute ask for the same
 * name.
 */
private fun backupName(): String =
    "Pocket Agent backup " + SimpleDateFormat("yyyy-MM-dd HH.mm", Locale.US).format(Date()) + ".zip"

/** The installed app's versionName, or "?" when it has none. */
@Throws(PackageManager.NameNotFoundException::class)
fun appVersionName(ctx: Context): String =
    ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "?"

/** A Downloads/AlteRiaData destination for the backup (API 29+), or null if the provider refuses. */
private fun openInDownloads(ctx: Context): Pair<OutputStream, String>? {
    // This repeats the caller's API check, because MediaStore.Downloads and RELATIVE_PATH need API
    // 29.
    if (Build.VERSION.SDK_INT < 29) return null
    val name = backupName()
    val values = ContentValues().apply {
        put(MediaStore.Downloads.DISPLAY_NAME, name)
        put(MediaStore.Downloads.MIME_TYPE, "application/zip")
        // RELATIVE_PATH puts the entry in an AlteRiaData subfolder of Downloads, and the returned
        // label mirrors that path for the result banner.
        put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/AlteRiaData")
    }
    // A null from insert or openOutputStream returns null, which the caller turns into the
    // "Couldn't open" error; an entry whose stream won't open is removed again.
    val uri = ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return null
    val stream = ctx.contentResolver.openOutputStream(uri) ?: run { ctx.contentResolver.delete(uri, null, null); return null }
    return stream to "Downloads/AlteRiaData/$name"
}

/**
 * Returns null when the query gives no cursor or the cursor has no row. The cursor is closed by
 * use either way.
 */
private fun displayName(ctx: Context, uri: Uri): String? =
    ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME),
        null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null }

/** Read every app SharedPreferences file into a map keyed by the file's name. */
fun readAllPrefs(ctx: Context): Map<String, Map<String, *>> {
    // listFiles returns null when the folder is missing, and orEmpty turns that into an empty map.
    val dir = File(ctx.applicationInfo.dataDir, "shared_prefs")
        .listFiles { f -> f.name.endsWith(".xml") }.orEmpty()
    // Names lose their .xml suffix, so "settings.xml" is read as "settings". Library-owned
    // prefixes and the file named vault are left out, because keys travel separately through
    // readAllKeys and only when the user opts in.
    return dir.map { it.name.removeSuffix(".xml") }
        .filter { !it.startsWith("androidx.") && !it.startsWith("com.google.") && !it.startsWith("WebView") && it != "vault" }
        .associateWith { ctx.getSharedPreferences(it, Context.MODE_PRIVATE).all }
}

/** Read the per provider API keys from the vault into a provider-name → key map. */
private fun readAllKeys(ctx: Context): Map<String, String> {
    // Providers with no stored key are skipped. Entries are keyed by the enum name, which is
    // exactly what writeKeys matches against.
    val vault = KeyVault(ctx)
    return Provider.entries.mapNotNull { p -> vault.get(p)?.let { p.name to it } }.toMap()
}

/** Write API keys back into the vault (a no-op for an empty map). */
fun writeKeys(ctx: Context, keys: Map<String, String>) {
    // Returning early on an empty map avoids creating a KeyVault when there is nothing to write.
    if (keys.isEmpty()) return
    val vault = KeyVault(ctx)
    for ((name, key) in keys) {
        // Names that match no current Provider entry are skipped rather than failing the restore.
        val p = Provider.entries.firstOrNull { it.name == name } ?: continue
        vault.set(p, key)
    }
}

/** Write one prefs file, replacing its prefs with the backup's. The value types mirror SharedPreferences. */
fun writePrefs(ctx: Context, name: String, values: Map<String, Any>) {
    // clear() comes first, so keys that exist on the phone but not in the backup are removed
    // rather than kept.
    val editor = ctx.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear()
    for ((k, v) in values) when (v) {
        is String -> editor.putString(k, v)
        is Boolean -> editor.putBoolean(k, v)
        is Int -> editor.putInt(k, v)
        is Long -> editor.putLong(k, v)
        is Float -> editor.putFloat(k, v)
        is Set<*> -> editor.putStringSet(k, v.map { it.toString() }.toSet())
        else -> {}
    }
    // commit writes synchronously, so the values are on disk before restart ends the process. Its
    // boolean result is ignored.
    editor.commit()
}

/** Restart into a fresh process so the restored data and settings take effect. */
fun restart(ctx: Context) {
    // With no launch intent, this returns without restarting or exiting the process.
    val intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName) ?: return
    // NEW_TASK lets a non-activity context start the activity, and CLEAR_TASK removes the existing
    // task's activities.
    ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
        Intent.FLAG_ACTIVITY_CLEAR_TASK))
    // The activity is started before the process exits, so the new launch runs in a fresh process
    // that reads the restored files from disk.
    Runtime.getRuntime().exit(0)
}
