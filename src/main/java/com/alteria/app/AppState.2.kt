package com.alteria.app

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.alteria.app.data.Attachment
import com.alteria.app.data.Chat
import com.alteria.app.data.ContextPlanner
import com.alteria.app.data.KeyVault
import com.alteria.app.data.Ledger
import com.alteria.app.data.Level
import com.alteria.app.data.Memory
import com.alteria.app.data.Meter
import com.alteria.app.data.Meters
import com.alteria.app.data.Prices
import com.alteria.app.data.Provider
import com.alteria.app.data.RemoteModel
import com.alteria.app.data.Spend
import com.alteria.app.data.Store
import com.alteria.app.data.Usage
import com.alteria.app.data.UserProfile
import com.alteria.app.net.ApiMessage
import com.alteria.app.net.Discovery
import com.alteria.app.net.SearchSource
import com.alteria.app.net.WebTools
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

// All live UI state + behavior. One object, observed by Compose.
class AppState(internal val app: Application) {
    internal val store = Store(app)
    private val vault = KeyVault(app)
    private val ledger = Ledger(app)
    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Main dispatching keeps the
     * Compose state writes on the main thread.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Cloud
    var models by mutableStateOf<List<RemoteModel>>(emptyList())
        private set
    var preferredModel by mutableStateOf(store.lastModelKey)
        private set
    var keyed by mutableStateOf(KeyVault.configured())
        private set
    var providerErrors by mutableStateOf<Map<Provider, String>>(emptyMap())
        private set

    // Spending — a meter per provider, recomputed from the ledger whenever
    // anything is spent or a limit changes.
    var meters by mutableStateOf<Map<Provider, Meter>>(emptyMap())
        private set
    var spendingVersion by mutableIntStateOf(0)
        private set

    // User settings that shape a turn.
    var effort by mutableStateOf(store.effort)
        private set
    var contextLength by mutableStateOf(store.contextLength)
        private set
    var useMemory by mutableStateOf(store.useMemory)
        private set
    var autoLearn by mutableStateOf(store.autoLearn)
        private set
    // Web Search tool for conversational turns.
    var webSearch by mutableStateOf(store.webSearch)
        set
    var searchOrder by mutableStateOf<List<SearchSource>>(store.searchOrder)
        private set
    var searchOn by mutableStateOf<Set<SearchSource>>(store.searchOn)
        private set
    var searxUrl by mutableStateOf(store.searxUrl)
        private set
    var searxStatus by mutableStateOf("")
        private set

    // Conversations + memory
    val chats = mutableStateListOf<Chat>()
    var currentChatId by mutableStateOf<String?>(null)
        private set
    val memories = mutableStateListOf<Memory>()
    var profile by mutableStateOf(UserProfile())
        private set

    // Generation
    var generating by mutableStateOf(false)
        internal set
    var draftAgent by mutableStateOf(false)
        private set

    // Agent mode: folders you granted + the safety gate for real-world acts.
    var agentFolders by mutableStateOf<List<Pair<String, String>>>(store.agentFolders)
        private set
    var agentApps by mutableStateOf<Set<String>>(store.agentApps.toSet())
        private set
    var agentAutoApprove by mutableStateOf(false)
        private set
    var agentMaxSteps by mutableStateOf(store.agentMaxSteps)
        private set
    var approval by mutableStateOf<Approval?>(null)
        private set
    var agentStatus by mutableStateOf("")
        private set

    // Drafted-but-not-sent attachments.
    val pending = mutableStateListOf<Attachment>()
    var importing by mutableIntStateOf(0)
        private set
    var notice by mutableStateOf<String?>("")

    /** Look for a SearXNG on the network and adopt + persist what's found. */
    fun findSearx(quiet: Boolean = false) {
        if (!quiet) searxStatus = "Looking for SearXNG on the network…"
        scope.launch {
            val found = Discovery.findSearx(app)
            // updateSearxUrl launches its own reachability check, which may later replace the
            // status set below.
            if (found != null) updateSearxUrl(found)
            // In quiet mode the status changes only when something is found.
            if (!quiet || found != null)
                searxStatus = if (found != null) "Found SearXNG at $found" else "No SearXNG found on port 8888."
        }
    }

    /** Accept a URL (typed or discovered): normalize, persist, verify, and start using it. */
    fun updateSearxUrl(raw: String) {
        val cleaned = raw.trim().trimEnd('/')
        val url = when {
            cleaned.isNotEmpty() && !cleaned.startsWith("http") -> "http://$cleaned"
            else -> cleaned
        }
        searxUrl = url
        // The URL is persisted before it is verified, so an unreachable address is still kept.
        store.searxUrl = url
        // A blank URL is passed on as null, and the status then reports DuckDuckGo only.
        WebTools.setSearxUrl(url.ifBlank { null })
        if (url.isNotBlank()) scope.launch {
            searxStatus = if (Discovery.isSearx(url)) "Connected to SearXNG"
            else "Couldn't reach SearXNG at $url (DuckDuckGo will be used)"
        } else searxStatus = "Using DuckDuckGo only"
    }


    // ---- spending ----

    val currentChat: Chat? get() = chats.find { it.id == currentChatId }

    /** The connected model, if any. */
    val activeModel: RemoteModel? get() = (conn as? ConnState.Ready)?.model

    /** The user's monthly limit for a provider (null = no limit). */
    fun monthlyLimit(p: Provider): Double? = if (store.noLimit(p)) null else store.monthlyLimit(p)

    /** Recompute every provider's meter from the ledger and current limits. */
    private fun refreshMeters() {
        val spends = ledger.all()
        val now = System.currentTimeMillis()
        // One timestamp is shared so every provider's meter is computed for the same instant.
        meters = Provider.entries.associateWith { Meters.compute(it, spends, monthlyLimit(it), now) }
    }

    /** Record one reply's spend against its provider, and raise a notice when
     *  the provider's level just climbed. */
    internal fun recordSpend(m: RemoteModel, u: Usage) {
        // Captured before the spend is added, so the comparison below sees the change. A provider
        // without a meter counts as OK.
        val before = meters[m.provider]?.level ?: Level.OK
        ledger.add(
            Spend(
                at = System.currentTimeMillis(), provider = m.provider, model = m.id,
                usage = u, usd = Prices.cost(m, u),
                noRate = !Prices.known(m),   // no known rate for this model
            ),
        )
        refreshMeters()
        val after = meters[m.provider] ?: return
        // This relies on Level's declaration order rising with severity. A notice appears only
        // when the level climbs, so further spends at the same level don't repeat it.
        if (after.level.ordinal > before.ordinal) when (after.level) {
            Level.OVER_SESSION -> notice = "You've used this 5-hour session's share of your ${m.provider.label} budget. At this pace you'd run out before the month ends."
            Level.OVER_WEEK -> notice = "You're past this week's share of your ${m.provider.label} budget. ${Prices.format(after.left ?: 0.0)} is left for the month."
            Level.LIMIT -> notice = "You've reached your ${Prices.format(after.monthly ?: 0.0)} monthly limit for ${m.provider.label}."
            else -> {}
        }
    }

    /** A spending block for `p` given a prospective next-call `nextUsd`,
     *  or null if it may proceed. Only the monthly limit blocks. */
    fun budgetBlock(p: Provider, nextUsd: Double = 0.0): String? {
        // Without a meter, or with no monthly limit, nothing blocks.
        val meter = meters[p] ?: return null
        meter.monthly?.let { cap ->
            if (meter.month.usd + nextUsd >= cap) return "You've reached your ${Prices.format(cap)} monthly limit for ${p.label} (${Prices.format(meter.month.usd)} used this month). To keep going, raise it in Settings → Spending, or switch to another provider."
        }
        return null
    }

    /** An estimate of the next call's input cost from the outgoing
     *  messages, including image tokens. */
    internal fun requestEstimate(m: RemoteModel, msgs: List<ApiMessage>): Double {
        // Each image counts as a flat 1100 tokens on top of its text, e.g. 2,000 text tokens plus
        // one image make 3,100 tokens.
        val tokens = msgs.sumOf { ContextPlanner.tokens(it.content) + 1100 * it.images.size }
        val rate = (Prices.of(m) ?: Prices.STAND_IN).input
        // The rate is per million tokens, so 3,100 tokens at an input rate of 3.0 estimate 0.0093
        // USD.
        return tokens * rate / 1_000_000.0
    }

    /** Set a provider's monthly limit. */
    fun setMonthlyLimit(p: Provider, usd: Double) {
        // A negative limit is stored as 0.
        store.setMonthlyLimit(p, usd.coerceAtLeast(0.0))
        refreshMeters()
        // Observers of spendingVersion see every settings change, even one that leaves the meters
        // unchanged.
        spendingVersion++
    }

    /** Switch a provider's monthly limit on/off. */
    fun setNoLimit(p: Provider, on: Boolean) {
        store.setNoLimit(p, on)
        refreshMeters()
        spendingVersion++
    }

    /** Save a custom (manual) rate for a model — persisted and applied at once. */
    fun setCustomPrice(m: RemoteModel, price: Prices.Price?) {
        store.setCustomPrice(m.key, price)
        // Prices is reloaded with the full saved set, so the new rate applies to the next recorded
        // spend.
        Prices.setCustom(store.customPrices())
        spendingVersion++
    }

    // ---- settings ----
    fun baseUrl(p: Provider): String = store.baseUrl(p)
    fun maskedKey(p: Provider): String? = vault.get(p)?.let { KeyVault.mask(it) }

}
