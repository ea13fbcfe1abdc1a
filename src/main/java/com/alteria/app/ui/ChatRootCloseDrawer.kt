/*
 * Closes the given drawer, suspending until its close animation ends.
 */
package com.alteria.app.ui

import androidx.compose.material3.DrawerState

suspend fun closeChatRootDrawer(drawer: DrawerState) {
    drawer.close()
}
