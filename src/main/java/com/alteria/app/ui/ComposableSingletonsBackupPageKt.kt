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
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

internal object ComposableSingletonsBackupPage {
  internal val `lambda$403637735`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(403637735, false, @Composable { _: RowScope ->
        Text("Cancel")
        Unit
      }) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$1193774890`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1193774890, false, @Composable { _: RowScope ->
        Text("Import")
        Unit
      }) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$84959691`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(84959691, false, @Composable { _: RowScope ->
        Text("Export")
        Unit
      }) as Function3<RowScope, Composer, Int, Unit>

  /**
   * Passing false as the second argument leaves the lambda untracked, which holds because it
   * captures nothing that could change.
   */
  internal val `lambda$256720556`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(256720556, false, @Composable {
        Text("Replace what's on this phone?")
        Unit
      }) as Function2<Composer, Int, Unit>

  internal val `lambda$1387507181`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1387507181, false, @Composable {
        Text("Every chat, memory and setting here is replaced by the backup's. This can't be undone.")
        Unit
      }) as Function2<Composer, Int, Unit>
}
