package com.alteria.app

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import com.alteria.app.agent.AgentDecision
import com.alteria.app.agent.AgentTerminal
import com.alteria.app.agent.CommandGuard
import com.alteria.app.agent.PhoneAgentService
import com.alteria.app.data.Store
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AppState(
    private val app: Application,
    private val store: Store,
    private val scope: CoroutineScope,
) {
    companion object

    // Paths and checks the command guard judges the terminal's commands against.
    private fun guardWhere(t: AgentTerminal) = CommandGuard.Where(
        t.cwd, t.workspace.path,
        // The app's own data directories.
        listOfNotNull(
            app.applicationInfo.dataDir, "/data/data/${app.packageName}",
            "/data/user/0/${app.packageName}",
            app.getExternalFilesDir(null)?.parentFile?.path,
        ),
        // The app's bundled Python home and terminal tools.
        listOf(
            com.alteria.app.agent.Python.home(app).path,
            java.io.File(app.filesDir, "terminal/bin").path,
        ),
        // A path counts as writable if its nearest existing ancestor is writable.
        { p -> var f: java.io.File? = java.io.File(p.removeSuffix("/*"))
            while (f != null && !f.exists()) f = f.parentFile
            f != null && f.canWrite() },
        { pid -> t.isOwnProcess(pid) },
    )

    fun decide(d: AgentDecision) {
        // Without a pending approval the decision is dropped.
        val a = approval ?: return
        // "Always" is downgraded to a single approval for dangerous calls.
        a.answer.complete(if (a.danger && d == AgentDecision.ALWAYS) AgentDecision.ONCE else d)
    }

    private fun updateAgentStatus(s: String?) {
        agentStatus = s
        syncAgentOverlay()
    }

    /**
     * Shows the agent overlay while the agent is busy and the app is not visible,
     * and hides it otherwise.
     */
    fun syncAgentOverlay() {
        scope.launch {
            // Without a running service there is nothing to show or hide.
            val svc = PhoneAgentService.instance ?: return@launch
            // The overlay needs both a running agent (non-null status) and the app out of view.
            val visible = agentStatus != null && !Background.appVisible
            val a = approval
            if (visible) svc.showOverlay(
                a?.title,
                // "Always" is only offered for calls that are not dangerous.
                a?.danger == false,
                this@AppState::decide,
                this@AppState::stopAgent,
            ) else svc.hideOverlay()
        }
    }

    fun addAgentFolder(uri: Uri, name: String) {
        // Re-adding the same folder replaces its entry.
        agentFolders = agentFolders.filter { it.first != uri.toString() } + (uri.toString() to uniqueName(name))
        store.agentFolders = agentFolders
    }

    private fun uniqueName(name: String): String {
        val base = name.ifBlank { "Folder" }; var n = base; var i = 2
        // Names compare ignoring case, so with "Docs" and "docs 2" taken, "Docs" becomes "Docs 3".
        // A blank name starts from "Folder".
        while (agentFolders.any { (_, existing) -> existing.equals(n, ignoreCase = true) }) n = "$base $i".also { i++ }
        return n
    }

    // Forgets the folder and gives its access back.
    fun removeAgentFolder(uri: String) {
        // A failed release is ignored so the folder is still forgotten.
        runCatching { app.contentResolver.releasePersistableUriPermission(Uri.parse(uri),
            android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION or android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION) }
        agentFolders = agentFolders.filter { it.first != uri }; store.agentFolders = agentFolders
    }

    // ---- Agent apps ----
    fun updateAgentApps(v: Set<String>) { agentApps = v - PhoneAgentService.NEVER; store.agentApps = agentApps }
    fun updateAgentAutoApprove(v: Boolean) { agentAutoApprove = v; store.agentAutoApprove = v }
    fun updateAgentMaxSteps(v: Int) { agentMaxSteps = v; store.agentMaxSteps = v }

    /** Installed, openable apps (package to label), excluding PhoneAgentService.NEVER. */
    fun launcherApps(): List<Pair<String, String>> {
        val pm = app.packageManager
        val main = android.content.Intent(android.content.Intent.ACTION_MAIN)
            .addCategory(android.content.Intent.CATEGORY_LAUNCHER)
        return pm.queryIntentActivities(main, 0)
            .map { it.activityInfo.packageName to it.loadLabel(pm).toString() }
            .filterNot { it.first in PhoneAgentService.NEVER }
            .distinctBy { it.first }.sortedBy { it.second }
    }

    // ---- Phone control ----
    private val phoneControlOnState = mutableStateOf(false)
    val phoneControlOn: Boolean get() = phoneControlOnState.value
    private fun setPhoneControlOn(v: Boolean) { phoneControlOnState.value = v }

    fun onPhoneControl(on: Boolean) { scope.launch { setPhoneControlOn(on) } }

}
