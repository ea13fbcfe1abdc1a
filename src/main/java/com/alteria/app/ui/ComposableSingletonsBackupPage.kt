/*
 * Keeps the backup page's fixed labels and confirmation texts as shared composables, each drawing
 * one Text and created once when the object is first used. The first three take a RowScope, so
 * they can fill row slots such as button contents. The last two take no receiver and fit plain
 * content slots, such as a title and a body text.
 */
package com.alteria.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsBackupPage {
  internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val importButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Import")
  }

  internal val exportButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Export")
  }

  internal val replaceDialogTitle: @Composable () -> Unit = {
    Text("Replace what's on this phone?")
  }

  internal val replaceDialogText: @Composable () -> Unit = {
    Text("Every chat, memory and setting here is replaced by the backup's. This can't be undone.")
  }
}
