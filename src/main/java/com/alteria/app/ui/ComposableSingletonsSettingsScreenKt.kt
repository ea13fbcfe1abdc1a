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
internal object `ComposableSingletons$SettingsScreenKt` {
    /**
     * This button shows only an icon, so "Back" is its only accessible label.
     */
    internal val `lambda$_1555467432`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }

    /**
     * The RowScope receiver means these lambdas only fit slots that lay out their content in a
     * row.
     */
    internal val `lambda$1509250054`: @Composable RowScope.() -> Unit = {
        Text("Add an API key")
    }

    /**
     * The icon's contentDescription is null because the "Refresh model lists" text in the same row
     * already names the action, so screen readers don't announce it twice.
     */
    internal val `lambda$879849243`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("Refresh model lists")
    }

    internal val `lambda$654600572`: @Composable () -> Unit = {
        Text("Custom endpoint")
    }

    internal val `lambda$1627001364`: @Composable RowScope.() -> Unit = {
        Text("Save")
    }

    internal val `lambda$_1389219924`: @Composable RowScope.() -> Unit = {
        Text("Remove key")
    }

    internal val `lambda$44984487`: @Composable RowScope.() -> Unit = {
        Text("Edit profile")
    }

    internal val `lambda$921146728`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$2132927405`: @Composable () -> Unit = {
        Text("Clear all memories?")
    }

    internal val `lambda$_1096748882`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$2108713737`: @Composable () -> Unit = {
        Text("Delete all chats?")
    }

    internal val `lambda$1122131048`: @Composable () -> Unit = {
        Text("This removes every conversation and every attached file on this phone. Memories and profile are kept.")
    }

    /**
     * This button shows only an icon, so "Forget" is its only accessible label.
     */
    internal val `lambda$366862793`: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Forget")
    }

    internal val `lambda$1444247925`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$_1756489328`: @Composable () -> Unit = {
        Text("Forget learned words?")
    }
}
