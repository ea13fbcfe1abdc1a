/*
 * Each value is a composable lambda built once when the object is first used, so a caller can pass
 * the same instance on every recomposition rather than creating a new lambda each time. The
 * RowScope receivers match the content slots of Material 3 buttons, which lay out their children
 * in a row. The plain no-argument lambdas match single-content slots such as a dialog title or
 * text, a text field label or an icon.
 */
package com.alteria.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared, capture-free composable lambdas used by the settings screen.
internal object ComposableSingletonsSettings {
    /**
     * The "Back" description is what screen readers announce, because the arrow is shown without
     * text.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }

    internal val addKeyButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Add an API key")
    }

    /**
     * The icon has a null description because the text beside it already names the action. The 18
     * dp size and 8 dp gap match Material 3's default button icon size and icon spacing.
     */
    internal val refreshModelsButtonLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("Refresh model lists")
    }

    internal val customEndpointFieldLabel: @Composable () -> Unit = {
        Text("Custom endpoint")
    }

    internal val saveKeyButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Save")
    }

    internal val removeKeyButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Remove key")
    }

    internal val editProfileButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Edit profile")
    }

    /**
     * The three Cancel labels are separate values, so any one can change without affecting the
     * other dialogs.
     */
    internal val clearMemoriesCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val clearMemoriesDialogTitle: @Composable () -> Unit = {
        Text("Clear all memories?")
    }

    internal val deleteChatsCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val deleteChatsDialogTitle: @Composable () -> Unit = {
        Text("Delete all chats?")
    }

    internal val deleteChatsDialogText: @Composable () -> Unit = {
        Text("This removes every conversation and every attached file on this phone. Memories and profile are kept.")
    }

    /**
     * The "Forget" description names the action for screen readers, since this close icon has no
     * visible text.
     */
    internal val forgetWordIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Forget")
    }

    internal val forgetWordsCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val forgetWordsDialogTitle: @Composable () -> Unit = {
        Text("Forget learned words?")
    }
}
