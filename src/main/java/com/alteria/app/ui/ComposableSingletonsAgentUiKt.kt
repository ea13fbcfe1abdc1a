/*
 * Holds one shared composable for each fixed label on the agent screen, so each label's content is
 * built once and reused rather than recreated on every recomposition. Each field wraps a lambda
 * that draws a single Text and is registered through composableLambdaInstance under its own
 * integer key. Most take a RowScope receiver, so they fit row-content slots such as button bodies;
 * the last takes no receiver. The fields share no state and can be used in any order.
 */
package com.alteria.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

internal object `ComposableSingletons$AgentUiKt` {
  /**
   * The cast exposes the shape the runtime calls: the receiver, then the current Composer and an
   * Int of change flags. The RowScope is ignored, so the label just sits inside whatever row hosts
   * it.
   */
  internal val `lambda$1880506815`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1880506815, false, @Composable { _: RowScope ->
        Text("Choose apps")
        // Unit is returned explicitly so the lambda's result matches the declared function type.
        Unit
      }) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$771691616`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(771691616, false, @Composable { _: RowScope ->
        Text("Add folder")
        Unit
      }) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$1761277048`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1761277048, false, @Composable { _: RowScope ->
        Text("Save")
        Unit
      }) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$-272116998`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-272116998, false, @Composable { _: RowScope ->
        Text("Cancel")
        Unit
      }) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$-207178047`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-207178047, false, @Composable { _: RowScope ->
        Text("Allow")
        Unit
      }) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$1594936324`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1594936324, false, @Composable { _: RowScope ->
        Text("Always")
        Unit
      }) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$-1441937793`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1441937793, false, @Composable { _: RowScope ->
        Text("Deny")
        Unit
      }) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$-1892755223`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1892755223, false, @Composable { _: RowScope ->
        Text("Agent settings")
        Unit
      }) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$-1305645282`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1305645282, false, @Composable { _: RowScope ->
        Text("Open Accessibility settings")
        Unit
      }) as Function3<RowScope, Composer, Int, Unit>

  /**
   * Unlike the fields above, this one takes no RowScope, so it fits a slot that expects plain
   * composable content rather than row content.
   */
  internal val `lambda$-419034177`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-419034177, false, @Composable {
        Text("Allowed apps")
        Unit
      }) as Function2<Composer, Int, Unit>
}
