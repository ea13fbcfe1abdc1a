package com.alteria.app.net

import com.alteria.app.data.Account
import com.alteria.app.data.ApiProfile
import com.alteria.app.data.Provider
import com.alteria.app.data.RemoteModel
import com.alteria.app.data.Usage
import com.alteria.stubs.AnthropicStandIn
import com.alteria.stubs.OllamaStandIn
import com.alteria.stubs.SearxStandIn
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** net/ as the app calls it, against the providers' and SearXNG's stand-ins (stubs/servers). */
@RunWith(RobolectricTestRunner::class)
class StandInsTest {
    /**
     * Only good-key passes this server's x-api-key check; any other key gets a 401 authentication
     * error.
     */
    private val claude = AnthropicStandIn(keys = setOf("good-key"))
    private val searx = SearxStandIn()
    private val account = Account(Provider.ANTHROPIC, "good-key", claude.url)

    @After
    fun tearDown() {
        claude.close(); searx.close()
        // Without this reset, accounts, the usage hook and the search settings from one test would
        // carry into the next, because they live outside the test instance.
        Backends.accounts = emptyMap(); Backends.onUsage = null
        WebTools.resetForTests(); SearchOrder.on = setOf(SearchSource.DUCKDUCKGO, SearchSource.SEARXNG); SearchOrder.ollama = null
    }

    /**
     * Sends a system turn and one user turn and blocks until the streamed reply ends; onDelta
     * receives each piece of text and thinking.
     */
    private fun chat(model: RemoteModel, text: String, tools: List<ToolSpec> = emptyList(), onDelta: (String, String) -> Unit = { _, _ -> }) =
        runBlocking {
            Backends.chat(model, ApiProfile, listOf(ApiMessage("system", "Be brief."), ApiMessage("user", text)), 200_000, tools, onDelta)
        }

    @Test
    fun modelsAreListedAndARepliesStreamWithThinkingAndUsage() = runBlocking {
        val models = Backends.listModels(account)
        assertEquals(listOf("claude-haiku-4-5", "claude-sonnet-4-6"), models.map { it.id })
        // maxContext comes from the listing's max_input_tokens, and key joins the provider and the
        // model id.
        assertEquals(200_000, models[0].maxContext)
        assertEquals("ANTHROPIC:claude-haiku-4-5", models[0].key)

        Backends.accounts = mapOf(Provider.ANTHROPIC to account)
        val used = mutableListOf<Usage>()
        Backends.onUsage = { _, u -> used += u }
        val text = StringBuilder(); val thinking = StringBuilder()
        // The server adds a thinking block only when the request has a thinking field, so the
        // thinking check shows the app asks for thinking with this model; the text echoes the user
        // turn.
        val r = chat(models[1], "hello there") { t, th -> text.append(t); thinking.append(th) }
        assertEquals("You said: hello there", text.toString())
        assertTrue(thinking.startsWith("The user wrote"))
        assertTrue(r.toolCalls.isEmpty())
        // The server counts usage from sizes: input is the raw request length over four, and
        // output is the reply blocks' length over four plus one, so both are positive.
        assertTrue(r.usage.input > 0 && r.usage.output > 0)
        assertEquals(listOf(r.usage), used)
        assertEquals("Be brief.", claude.requests.last().getJSONArray("system").getJSONObject(0).getString("text"))
    }

    @Test
    fun aToolCallComesBackAndItsResultIsAnswered() {
        Backends.accounts = mapOf(Provider.ANTHROPIC to account)
        val model = RemoteModel(Provider.ANTHROPIC, "claude-haiku-4-5")
        // The server turns a line of the form tool: NAME {json} that names an offered tool into a
        // tool_use block; it runs only tools whose type starts with web_search_ or web_fetch_, so
        // this call comes back to the app.
        val r = chat(model, "look it up\ntool: web_search {\"query\": \"tides\"}", WebTools.specs)
        val call = r.toolCalls.single()
        assertEquals("web_search", call.name)
        assertEquals("tides", JSONObject(call.arguments).getString("query"))
        val text = StringBuilder()
        runBlocking {
            // The follow-up carries the assistant turn with the provider's own content in native
            // and the tool result keyed by the call's id; the server answers a tool_result with
            // Tool result: followed by its text.
            Backends.chat(model, ApiProfile, listOf(ApiMessage("user", "look it up"),
                ApiMessage("assistant", "", native = r.native), ApiMessage("tool", "Tides rise twice a day.", toolCallId = call.id)),
                200_000, WebTools.specs) { t, _ -> text.append(t) }
        }
        assertEquals("Tool result: Tides rise twice a day.", text.toString())
    }

    @Test
    fun aWrongKeyOrNoKeyGivesTheAppsMessage() {
        val model = RemoteModel(Provider.ANTHROPIC, "claude-haiku-4-5")
        val none = runCatching { chat(model, "hi") }.exceptionOrNull()
        assertEquals("Anthropic API key. Add one in Settings → API keys.", none?.message)
        Backends.accounts = mapOf(Provider.ANTHROPIC to account.copy(key = "bad-key"))
        val e = runCatching { chat(model, "hi") }.exceptionOrNull()
        assertTrue(e is ProviderException)
        assertEquals("Anthropic didn't accept the API key (401). Check it in Settings → API keys.", e?.message)
        // listModels gets the same 401, and the ProviderException keeps that status.
        val list = runCatching { runBlocking { Backends.listModels(account.copy(key = "bad-key")) } }.exceptionOrNull()
        assertEquals(401, (list as ProviderException).status)
    }

    @Test
    fun webSearchGoesToSearxAndReportsAnUnreachableOne() = runBlocking {
        // pause is set to a no-op here, and again after the reset below.
        WebTools.pause = {}
        SearchOrder.on = setOf(SearchSource.SEARXNG)
        assertTrue(Discovery.isSearx(searx.url))
        assertFalse(Discovery.isSearx(claude.url))
        WebTools.searxUrl = searx.url
        val call = ToolCall("1", WebTools.SEARCH, "{\"query\": \"how do tides work\"}")
        val found = WebTools.run(call)
        assertTrue(found.ok)
        assertEquals("How tides work", found.links.first().first)
        assertTrue(found.links.first().second.startsWith(searx.url))
        assertEquals("Searched “how do tides work", WebTools.label(call))

        WebTools.resetForTests(); WebTools.pause = {}
        // Nothing listens on port 1, so the search fails and run returns a Tool error result
        // instead of throwing.
        WebTools.searxUrl = "http://127.0.0.1:1"
        val failed = WebTools.run(call)
        assertFalse(failed.ok)
        assertTrue(failed.text.startsWith("Tool error:"))
        WebTools.searxUrl = null
        // With no SearXNG URL and SearXNG the only source turned on, search answers with a notice
        // instead of results.
        assertTrue(WebTools.search("x").text.startsWith("Web search has no search source turned on"))
    }

    @Test
    fun webSearchGoesToOllamaWithItsKey() = OllamaStandIn(keys = setOf("ollama-key"), searx = searx).use { ollama ->
        // An unreachable SearXNG first hands the search on to Ollama.
        SearchOrder.on = setOf(SearchSource.SEARXNG, SearchSource.OLLAMA, SearchSource.DUCKDUCKGO)
        WebTools.searxUrl = "http://127.0.0.1:1"
        // The Ollama server was built with the SearXNG server, and the hits it returns carry that
        // server's URLs.
        SearchOrder.ollama = Account(Provider.OLLAMA, "ollama-key", ollama.url)
        val call = ToolCall("1", WebTools.SEARCH, "{\"query\": \"how do tides work\"}")
        val found = runBlocking { WebTools.run(call) }
        assertTrue(found.ok)
        assertEquals("How tides work", found.links.first().first)
        assertTrue(found.links.first().second.startsWith(searx.url))

        WebTools.resetForTests()
        // Only Ollama is turned on now, so its 401 for the wrong key reaches the result as the
        // tool error text.
        SearchOrder.on = setOf(SearchSource.OLLAMA)
        SearchOrder.ollama = Account(Provider.OLLAMA, "bad-key", ollama.url)
        val refused = runBlocking { WebTools.run(call) }
        assertFalse(refused.ok)
        assertEquals("Tool error: HTTP 401: ", refused.text)
    }
}
