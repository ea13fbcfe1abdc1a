package com.alteria.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.alteria.app.agent.AgentDecision
import com.alteria.app.agent.CommandGuard
import com.alteria.app.data.Level
import com.alteria.app.data.Prices
import com.alteria.app.data.Provider
import com.alteria.app.data.RemoteModel
import com.alteria.app.data.Role
import com.alteria.app.data.ToolState
import com.alteria.app.data.Usage
import com.alteria.app.net.WebTools
import com.alteria.stubs.AnthropicStandIn
import com.alteria.stubs.SearxStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** AppState as LocalApp creates it, talking to the providers' and SearXNG's stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AppStateTest {
    private val app = ApplicationProvider.getApplicationContext<LocalApp>()
    private lateinit var claude: AnthropicStandIn
    private lateinit var searx: SearxStandIn
    private lateinit var vm: AppState

    /** Runs the main looper until [done] holds. */
    private fun until(what: String = "condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    private val reply get() = vm.currentChat!!.messages.last()

    /** Sends [text] and waits for its reply to finish. */
    private fun ask(text: String) {
        vm.send(text)
        until("the reply") { !vm.generating && vm.currentChat?.messages?.last()?.role == Role.ASSISTANT }
    }

    @Before
    fun setUp() {
        searx = SearxStandIn()
        claude = AnthropicStandIn(keys = setOf("good-key"), searx = searx)
        vm = app.state
        assertEquals(ConnState.NoKeys, vm.conn)
        vm.saveKey(Provider.ANTHROPIC, "good-key", claude.url)
        until("the connection") { vm.conn is ConnState.Ready }
    }

    @After
    fun tearDown() {
        vm.stop()
        claude.close(); searx.close()
        WebTools.resetForTests()
    }

    @Test
    fun connectListsTheModelsAndPicksOne() {
        assertEquals(listOf("claude-haiku-4-5", "claude-sonnet-4-6"), vm.models.map { it.id })
        assertEquals("claude-sonnet-4-6", vm.activeModel!!.id)   // the first of DEFAULT_MODELS listed
        vm.chooseModel(vm.models[0])
        assertEquals("claude-haiku-4-5", vm.activeModel!!.id)
        vm.removeKey(Provider.ANTHROPIC)
        assertEquals(ConnState.NoKeys, vm.conn)
    }

    @Test
    fun aWrongKeyFailsTheConnectionAndASendWithoutModelExplainsWhy() {
        vm.saveKey(Provider.ANTHROPIC, "bad-key")
        until { vm.conn is ConnState.Failed }
        assertTrue((vm.conn as ConnState.Failed).reason.startsWith("Anthropic: Anthropic didn't accept the API key (401)"))
        ask("hello")
        assertTrue(reply.error!!.startsWith("No model is ready"))
    }

    @Test
    fun aSentMessageGetsItsStreamedReplyAndIsSaved() {
        ask("Hello there")
        val chat = vm.currentChat!!
        assertEquals(listOf(Role.USER, Role.ASSISTANT), chat.messages.map { it.role })
        assertTrue(reply.content.startsWith("You said: ["))
        assertTrue(reply.content.endsWith("] Hello there"))
        assertTrue(reply.thinking.startsWith("The user wrote"))   // sonnet-4-6 thinks
        assertFalse(reply.streaming)
        assertTrue(reply.costUsd!! > 0)
        until("the saved chat") { vm.store.loadChats().singleOrNull()?.messages?.size == 2 }
        // The spend went to the meter.
        assertTrue(vm.meters.getValue(Provider.ANTHROPIC).month.usd > 0)
    }

    @Test
    fun aMessageSentDuringAReplyIsQueuedAndAnswered() {
        vm.send("first")
        vm.send("second")
        assertTrue(vm.currentChat!!.messages.last().let { it.queued || it.role == Role.ASSISTANT })
        until("both replies") { !vm.generating && vm.currentChat!!.messages.count { it.role == Role.ASSISTANT } == 2 && vm.currentChat!!.messages.none { it.queued } }
        assertTrue(reply.content.endsWith("second"))
    }

    @Test
    fun stopEndsAReplyAndSoDoesTheNotificationsStop() {
        vm.send("one")
        vm.stop()
        until { !vm.generating }
        assertEquals("Stopped.", reply.error)
        vm.send("two")
        StopReceiver().onReceive(app, Intent())
        until { !vm.generating }
        assertEquals("Stopped.", reply.error)
    }

    @Test
    fun regenerateReplacesTheLastReply() {
        ask("again")
        val first = reply.id
        vm.regenerate()
        until { !vm.generating && reply.role == Role.ASSISTANT && reply.id != first }
        assertEquals(2, vm.currentChat!!.messages.size)
        assertNotEquals(first, reply.id)
    }

    @Test
    fun aWebSearchCallGetsSearxResultsIntoAToolStep() {
        vm.updateSearxUrl(searx.url)
        vm.setSearchOn(com.alteria.app.net.SearchSource.DUCKDUCKGO, false)
        ask("look it up\ntool: web_search {\"query\": \"tides moon\"}")
        val step = reply.toolSteps.single()
        assertEquals(ToolState.DONE, step.state)
        assertEquals("How tides work", step.links.first().first)
        assertTrue(reply.content.startsWith("Tool result: ["))
    }

    @Test
    fun anthropicsOwnSearchAndFetchRunOnItsServerAndTheSearchIsBilled() {
        vm.setSearchOn(com.alteria.app.net.SearchSource.ANTHROPIC, true)
        ask("look it up\ntool: web_search {\"query\": \"tides moon\"}")
        val step = reply.toolSteps.single()
        assertEquals("Searched “tides moon”", step.label)
        assertEquals(ToolState.DONE, step.state)
        assertEquals("How tides work", step.links.first().first)
        assertEquals(1L, reply.usage!!.webSearches)
        until("the search's bill") { vm.meters.getValue(Provider.ANTHROPIC).month.usd >= Prices.perSearch(vm.activeModel!!) }
        val page = step.links.first().second
        ask("tool: web_fetch {\"url\": \"$page\"}")
        assertEquals("Read 127.0.0.1", reply.toolSteps.single().label)
        assertTrue(reply.content.contains("From the page: "))
    }

    @Test
    fun aLargeAttachedDocumentIsSearchedThroughItsTool() {
        vm.updateContextLength(8000)
        val pages = (1..30).joinToString("\u000C") { p -> if (p == 17) "The secret ingredient is saffron." else "Filler page $p. ".repeat(60) }
        val uri = Uri.parse("content://picked/big.txt")
        shadowOf(app.contentResolver).registerInputStream(uri, pages.byteInputStream())
        vm.attach(listOf(uri))
        until("the import") { vm.importing == 0 }
        assertEquals("big.txt", vm.pending.single().name)
        ask("tool: search_document {\"query\": \"secret ingredient\"}")
        assertEquals("search_document", reply.toolSteps.single().tool)
        assertTrue(reply.content, reply.content.contains("[page 17] The secret ingredient is saffron."))
    }

    @Test
    fun compressionFoldsOldMessagesIntoTheSummary() {
        vm.updateContextLength(3000)
        vm.updateWebSearch(false)
        repeat(3) { ask("Message $it " + "words ".repeat(300)) }
        val chat = vm.currentChat!!
        assertTrue(chat.summaryUpTo > 0)
        assertTrue(chat.summary!!.contains("Running summary"))
    }

    @Test
    fun learningTitlesTheChatAndStoresMemories() {
        ask("I live in Lisbon. My dog is called Rex. What is the weather?")
        until("learning") { vm.currentChat!!.titled && vm.memories.size == 2 }
        assertEquals("I live in Lisbon. My", vm.currentChat!!.title)
        assertEquals(setOf("I live in Lisbon.", "My dog is called Rex."), vm.memories.map { it.text }.toSet())
        assertNotNull(reply.memoryNote)
    }

    @Test
    fun tidyProposesAMergedListThatApplyTidyApplies() {
        vm.addMemory("Lives in Lisbon"); vm.addMemory("likes tea"); vm.addMemory("Likes tea")
        vm.tidyMemories()
        until("the proposal") { !vm.tidying }
        assertEquals(listOf("Likes tea", "Lives in Lisbon"), vm.tidyProposal)
        vm.applyTidy()
        assertEquals(listOf("Likes tea", "Lives in Lisbon"), vm.memories.map { it.text })
        assertNull(vm.tidyProposal)
    }

    @Test
    fun spendingMovesTheMeterAndAMonthlyLimitBlocksTheNextSend() {
        val model = vm.activeModel!!
        vm.recordSpend(model, Usage(input = 100_000))
        assertEquals(0.3, vm.meters.getValue(Provider.ANTHROPIC).month.usd, 1e-9)
        assertEquals(Level.OVER_SESSION, vm.meters.getValue(Provider.ANTHROPIC).level)
        assertTrue(vm.notice!!.startsWith("You've used this 5-hour session's share"))
        vm.setMonthlyLimit(Provider.ANTHROPIC, 0.25)
        assertEquals(Level.LIMIT, vm.meters.getValue(Provider.ANTHROPIC).level)
        ask("anything")
        assertTrue(reply.error!!.startsWith("You've reached your \$0.25 monthly limit for Anthropic"))
        assertTrue(reply.content.isEmpty())
        vm.setNoLimit(Provider.ANTHROPIC, true)
        assertNull(vm.budgetBlock(Provider.ANTHROPIC))
    }

    @Test
    fun anAgentAsksBeforeItActsAndHonoursTheAnswer() {
        // An app it may operate, so that the phone tools (open_link among them) are offered.
        shadowOf(app.packageManager).installPackage(android.content.pm.PackageInfo().apply {
            packageName = "org.example.browser"
            applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = "org.example.browser" }
        })
        vm.updateAgentApps(setOf("org.example.browser"))
        vm.newAgent()
        val call = "tool: open_link {\"url\": \"https://example.org\"}"
        vm.send(call)
        until("the approval") { vm.approval != null }
        assertEquals("Open https://example.org", vm.approval!!.title)
        vm.decide(AgentDecision.DENY)
        until { !vm.generating }
        assertEquals(ToolState.FAILED, reply.toolSteps.single().state)
        assertTrue(reply.content.startsWith("Tool result: The user denied this action"))

        vm.send(call)
        until { vm.approval != null }
        vm.decide(AgentDecision.ONCE)
        until { !vm.generating }
        assertEquals("Tool result: Opened https://example.org.", reply.content)

        vm.send(call)
        until { vm.approval != null }
        vm.decide(AgentDecision.ALWAYS)
        until { !vm.generating }
        assertEquals("Tool result: Opened https://example.org.", reply.content)
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
        // Always holds for the rest of the chat.
        ask(call)
        assertNull(vm.approval)
        assertEquals(ToolState.DONE, reply.toolSteps.single().state)
    }

    @Test
    fun runCommandGoesThroughTheCommandGuard() {
        vm.newAgent()
        ask("tool: run_command {\"command\": \"echo hi\"}")
        val step = reply.toolSteps.single()
        assertEquals("$ echo hi", step.label)
        val chatId = vm.currentChatId!!
        val terminal = com.alteria.app.agent.Terminals.get(app, chatId)
        val verdict = CommandGuard.check("echo hi", CommandGuard.Where(terminal.cwd, terminal.workspace.path, emptyList()))
        if (verdict.level == CommandGuard.Level.BLOCK) {
            assertEquals(ToolState.FAILED, step.state)
            assertEquals(verdict.reason, step.detail)
            assertTrue(reply.content.startsWith("Tool result: " + verdict.reason.take(40)))
        } else assertEquals(ToolState.DONE, step.state)
    }

    @Test
    fun chatsAreRenamedAndDeleted() {
        ask("first chat")
        val first = vm.currentChatId!!
        vm.newChat()
        ask("second chat")
        vm.renameChat(first, "  Renamed ")
        assertEquals("Renamed", vm.chats.first { it.id == first }.title)
        assertTrue(vm.chats.first { it.id == first }.titled)
        vm.deleteChat(first)
        assertEquals(1, vm.chats.size)
        until { vm.store.loadChats().size == 1 }
        vm.deleteAllChats()
        assertTrue(vm.chats.isEmpty() && vm.store.loadChats().isEmpty())
        assertNull(vm.currentChatId)
    }

    @Test
    fun attachmentsAreStagedAndRemoved() {
        val uri = Uri.parse("content://picked/notes.txt")
        shadowOf(app.contentResolver).registerInputStream(uri, "some notes".byteInputStream())
        vm.attach(listOf(uri))
        until { vm.importing == 0 }
        val a = vm.pending.single()
        assertTrue(vm.attachmentFile(a).exists())
        vm.removePending(a)
        assertTrue(vm.pending.isEmpty())
        assertTrue(vm.attachmentMissing(a))
        val bad = Uri.parse("content://picked/blob.bin")
        shadowOf(app.contentResolver).registerInputStream(bad, byteArrayOf(0, 1).inputStream())
        vm.attach(listOf(bad))
        until { vm.importing == 0 }
        assertEquals("blob.bin isn't an image, a PDF or a text file.", vm.notice)
    }

    @Test
    fun theBudgetNoticeRisesOnlyWhenTheLevelClimbs() {
        val model = RemoteModel(Provider.ANTHROPIC, "claude-haiku-4-5")
        vm.notice = null
        vm.recordSpend(model, Usage(input = 1_000))   // $0.001 of a $0.238 session: OK
        assertNull(vm.notice)
        vm.recordSpend(model, Usage(input = 200_000))   // $0.20: near the session's share
        assertEquals(Level.NEAR, vm.meters.getValue(Provider.ANTHROPIC).level)
        assertNull(vm.notice)
        vm.recordSpend(model, Usage(input = 100_000))
        assertNotNull(vm.notice)
        vm.notice = null
        vm.recordSpend(model, Usage(input = 1_000))   // same level again: no new notice
        assertNull(vm.notice)
    }
}
