/*
 * Opens the given drawer, suspending until its open animation ends.
 */
package com.alteria.app.ui

import androidx.compose.material3.DrawerState

suspend fun openChatRootDrawer(drawer: DrawerState) {
    drawer.open()
}
