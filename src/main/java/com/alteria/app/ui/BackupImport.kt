package com.alteria.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.alteria.app.data.Backup
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Imports a [Backup] from [uri] on the IO dispatcher: reads and checks it, applies it to the
 * app's files and preferences, writes the API keys and then restarts the app. On failure the
 * busy text is cleared, [failed] is set and [result] gets the error message.
 */
suspend fun importBackup(
  context: Context,
  uri: Uri,
  password: CharArray,
  busy: MutableState<String?>,
  failed: MutableState<Boolean>,
  result: MutableState<String?>,
) {
  val outcome: Result<Unit> =
    withContext(Dispatchers.IO) {
      // Any exception here, including the error() calls, becomes a failed Result and is handled
      // below.
      runCatching {
        // Staging file in the cache dir that Backup.read uses for the payload.
        val payload = File(context.cacheDir, "import-staging")
        // openInputStream returns null when the provider can't open the Uri, which is reported as
        // a failure.
        val contents =
          context.contentResolver.openInputStream(uri)?.use { input ->
            Backup.read(
                input = input,
                password = password,
                staging = payload,
                progress = { done -> busy.value = "Checking the backup… ${mb(done)}" },
            )
          } ?: error("Couldn't open the file")
        busy.value = "Importing…"
        Backup.apply(
            contents = contents,
            filesDir = context.filesDir,
            writePrefs = { stored, values -> writePrefs(context, stored, values) },
        )
        // Keys are written only after apply succeeds, so an apply failure leaves them unwritten.
        writeKeys(context, contents.apiKeys)
      }
    }
  // The app restarts only when reading, applying and writing keys all succeeded.
  if (outcome.isSuccess) {
    busy.value = "Imported. Restarting Pocket Agent…"
    restart(context)
  } else {
    busy.value = null
    failed.value = true
    val error = outcome.exceptionOrNull()
    // A BadBackup carries its own message; anything else gets a generic prefix.
    result.value = (error as? Backup.BadBackup)?.message ?: "Import failed: ${error?.message}"
  }
}
