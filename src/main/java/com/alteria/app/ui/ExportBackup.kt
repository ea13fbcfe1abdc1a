package com.alteria.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.alteria.app.data.Backup
import java.io.OutputStream

/** Opens the target with [open], writes the backup into it and closes it; the result holds
 *  the file name that [open] returned. */
suspend fun exportBackup(
  open: () -> Pair<OutputStream, String>?,
  password: CharArray,
  context: Context,
  keys: Map<String, String>,
  busy: MutableState<String?>,
): Result<String> =
  runCatching {
    // A null from open fails the export before any stream exists.
    val (stream, fileName) = open() ?: error("Couldn't create the file")
    // use closes the stream even when Backup.write throws.
    stream.use { output ->
      Backup.write(
          out = output,
          password = password,
          version = appVersionName(context),
          filesDir = context.filesDir,
          prefs = readAllPrefs(context),
          apiKeys = keys,
          progress = { total -> busy.value = "Exporting… ${mb(total)}" },
      )
    }
    // This is reached only after the write completed.
    fileName
  }
