package com.alteria.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.alteria.app.data.Account
import com.alteria.app.data.KeyVault
import com.alteria.app.data.Memory
import com.alteria.app.data.Prices
import com.alteria.app.data.Provider
import com.alteria.app.data.RemoteModel
import com.alteria.app.data.Store
import com.alteria.app.data.ThemeMode
import com.alteria.app.data.UserProfile
import com.alteria.app.net.Backends
import com.alteria.app.net.Claude
import com.alteria.app.net.SearchOrder
import com.alteria.app.net.SearchSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppState(val scope: CoroutineScope) {
    val store = Store(Setup.app)
    private val vault = KeyVault(Setup.app)

    // Accounts for every provider with a saved key, with its endpoint (or the provider's default).
    private fun accounts(): Map<Provider, Account> = Provider.entries.mapNotNull { p ->
        vault.get(p)?.let { key ->
            val base = store.baseUrl(p).ifBlank { p.defaultBase }
            p to Account(p, key, base)
        }
    }.toMap()

    /** Save a key and/or an endpoint (null leaves it unchanged), then reconnect. */
    fun saveKey(p: Provider, key: String?, base: String? = null) {
        if (key != null) vault.set(p, key)
        // The endpoint is stored without surrounding whitespace or trailing slashes.
        if (base != null) store.setBaseUrl(p, base.trim().trimEnd('/'))
        // Rebuilt from the vault for every provider, not just the one saved.
        keyed = Provider.entries.filter { vault.has(it) }.toSet()
        connect()
    }

    /** Persist the personal context. */
    fun updateProfile(p: UserProfile) { profile = p; store.saveProfile(p) }

    // Remembered facts, saved to the store on every change.
    private val memories = mutableStateListOf<Memory>()
    fun addMemory(text: String) {
        if (text.isBlank()) return
        // Newest first. Stored text is trimmed and blank input is ignored.
        memories.add(0, Memory(text = text.trim()))
        store.saveMemories(memories)
    }
    fun deleteMemory(m: Memory) { memories.remove(m); store.saveMemories(memories) }
    fun clearMemories() { memories.clear(); store.saveMemories(memories) }

    // State of the on-demand memory tidy-up.
    var tidyProposal by mutableStateOf<List<String>?>(null)
    var tidying by mutableStateOf(false)
    var tidyError by mutableStateOf<String?>(null)
    var tidyStarted by mutableStateOf(0L)
    var tidyStatus by mutableStateOf("")
    private var tidyJob: Job? = null

    private var connectJob: Job? = null
    fun connect() {
        // Cancel any earlier refresh so a slower, older result cannot overwrite the models and
        // state of this one.
        connectJob?.cancel()
        val accts = accounts()
        Backends.accounts = accts// provider routing
        SearchOrder.ollama = accts[Provider.OLLAMA]      // the Ollama account, used for web search
        // With no keys nothing is launched, and the previous models and errors are cleared here
        // instead.
        if (accts.isEmpty()) {
            models = emptyList(); providerErrors = emptyMap(); conn = ConnState.NoKeys; return
        }
        connectJob = scope.launch {
            // Only show "checking" when there is nothing yet to choose from; a refresh keeps
            // the current list while it runs.
            if (models.isEmpty()) conn = ConnState.Checking
            // Query every configured provider, then keep the union of their models.
            val results = withContext(Dispatchers.IO) {
                // Each provider is wrapped on its own, so one failing provider does not drop the
                // models of the others.
                accts.map { (provider, _) ->
                    provider to runCatching { Backends.listModels(provider) }
                }
            }
            providerErrors = results.mapNotNull { (provider, result) ->
                result.exceptionOrNull()?.let { provider to (it.message ?: it.javaClass.simpleName) }
            }.toMap()
            val found = results.flatMap { (_, result) -> result.getOrDefault(emptyList()) }
            models = found
            val pick = pickModel(found)
            // Ready wins even when some providers failed. Failed is reported only when no model
            // was picked and at least one provider errored.
            conn = when {
                pick != null -> { ready(pick); ConnState.Ready(pick) }
                else -> if (providerErrors.isEmpty()) {
                    ConnState.NeedsModel("No chat models found for your keys.")
                } else {
                    ConnState.Failed(providerErrors.entries.joinToString("\n") { (provider, error) -> "${provider.label}: $error" })
                }
            }
        }
    }

    /**
     * Preference order: the model the user chose, then the last one used, then the first
     * DEFAULT_MODELS id present, then whatever came first. Returns null only when found is empty.
     */
    private fun pickModel(found: List<RemoteModel>) =
        found.firstOrNull { it.key == preferredModel }
            ?: found.firstOrNull { it.key == store.lastModel }
            ?: DEFAULT_MODELS.firstNotNullOfOrNull { id -> found.firstOrNull { it.id == id } } ?: found.firstOrNull()

    private fun ready(m: RemoteModel) { store.lastModel = m.key }

    fun chooseModel(m: RemoteModel) { preferredModel = m.key; store.preferredModel = m.key; ready(m); conn = ConnState.Ready(m) }
    fun updateContextLength(v: Int) { contextLength = v; store.contextLength = v }
    /** Set the effort setting, also applied to Claude. */
    fun updateEffort(v: String) { effort = v; store.effort = v; Claude.effort = v }

    /** A cheap model from the same provider: a known helper, else the cheapest priced one,
     *  else the main model. */
    fun helperModel(main: RemoteModel): RemoteModel {
        val sameProvider = models.filter { it.provider == main.provider }
        // Unpriced models are skipped, and the price compared is input plus output.
        return HELPER_MODELS.firstNotNullOfOrNull { id -> sameProvider.firstOrNull { it.id == id } }
            ?: sameProvider.mapNotNull { m -> Prices.of(m)?.let { m to (it.input + it.output) } }
                .minByOrNull { it.second }?.first
            ?: main
    }

    /** The effective window: the user's setting, capped by the model's real context size. */
    fun contextLimit(m: RemoteModel) = minOf(contextLength, m.maxContext ?: contextLength)

    fun updateTheme(t: ThemeMode) { theme = t; store.theme = t }
    fun updateUseMemory(v: Boolean) { useMemory = v; store.useMemory = v }
    fun updateAutoLearn(v: Boolean) { autoLearn = v; store.autoLearn = v }
    fun updateWebSearch(v: Boolean) { webSearch = v; store.webSearch = v }
    /** Toggle an engine's use entirely. */
    fun setSearchOn(s: SearchSource, v: Boolean) {
        searchOn = if (v) searchOn + s else searchOn - s
        store.setSearchOn(s, v)
        SearchOrder.setOn(searchOn)
    }
    /** Move an engine up (-1) or down (+1) in the search-fallback order. */
    fun moveSearch(s: SearchSource, by: Int) {
        val i = searchOrder.indexOf(s)
        // Moves past either end are clamped. Moving the first engine by -1 gives j = 0 = i, so
        // nothing changes. An engine not in the list (i = -1) is ignored.
        val j = (i + by).coerceIn(0, searchOrder.lastIndex)
        if (i >= 0 && i != j) {
            // removeAt runs before add. For [A, B, C], moving A by +1 (i=0, j=1) removes A to give
            // [B, C], then inserts it at 1 to give [B, A, C].
            searchOrder = searchOrder.toMutableList().apply { add(j, removeAt(i)) }
            store.searchOrder = SearchOrder.format(searchOrder)
            SearchOrder.setOrder(searchOrder)
        }
    }

    fun stopTidy() { tidyJob?.cancel() }

    companion object {
        private val HELPER_MODELS = listOf("claude-haiku-4-5", "gpt-4.1-mini", "gemini-2.5-flash", "gemini-flash-latest")
        // Model ids to fall back to, in order of preference.
        private val DEFAULT_MODELS = listOf(
            "claude-opus-4-7", "claude-sonnet-4-6", "claude-haiku-4-5",            // Anthropic
            "gpt-4.1", "gpt-4.1-mini", "gpt-4o", "gpt-4o-mini",                    // OpenAI
            "o4-mini",
            "gemini-2.5-pro", "gemini-2.5-flash", "gemini-flash-latest",           // Gemini
        )
    }
}
