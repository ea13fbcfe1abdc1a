/*
 * Holds one shared composable for each fixed label on the agent screen, so each label's content is
 * built once and reused rather than recreated on every recomposition. Each field is a lambda
 * that draws a single Text. Most take a RowScope receiver, so they fit row-content slots such as
 * button bodies; the last takes no receiver. The fields share no state and can be used in any order.
 */
package com.alteria.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsAgentPage {
  /**
   * The RowScope is ignored, so the label just sits inside whatever row hosts it.
   */
  internal val chooseAppsButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Choose apps")
  }

  internal val addFolderButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Add folder")
  }

  internal val saveButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Save")
  }

  internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val allowButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Allow")
  }

  internal val alwaysButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Always")
  }

  internal val denyButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Deny")
  }

  internal val agentSettingsButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Agent settings")
  }

  internal val openAccessibilitySettingsButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Open Accessibility settings")
  }

  /**
   * Unlike the fields above, this one takes no RowScope, so it fits a slot that expects plain
   * composable content rather than row content.
   */
  internal val allowedAppsTitle: @Composable () -> Unit = {
    Text("Allowed apps")
  }
}
