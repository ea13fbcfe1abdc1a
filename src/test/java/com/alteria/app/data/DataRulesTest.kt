/*
 * Tests the pure rules of the data layer with fixed inputs and no Android runtime. Spending levels
 * come from Meters.compute over a list of Spend records, a monthly cap, a fixed clock and UTC.
 * Prices, ContextPlanner, DocIndex, Backup and ThinkSplitter are each called directly.
 * Prices.custom and ContextPlanner's calibration are shared state, so tests that touch them reset
 * them.
 */
package com.alteria.app.data

import com.alteria.app.net.ApiMessage
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules of data/: spending levels, context planning, document search, backups, think tags. */
class DataRulesTest {
    /**
     * UTC makes month and week boundaries the same on any machine.
     */
    private val utc = TimeZone.getTimeZone("UTC")
    private val now = 1_780_000_000_000L
    /**
     * Each spend defaults to one second before now, inside the current session.
     */
    private fun spend(usd: Double, at: Long = now - 1000) = Spend(at, Provider.ANTHROPIC, "m", Usage(input = 10), usd)

    @Test
    fun levelsRiseWithSpendUntilTheMonthlyLimit() {
        // Every level is computed against a monthly limit of 20.0 dollars.
        fun level(vararg s: Spend) = Meters.compute(Provider.ANTHROPIC, s.toList(), 20.0, now, utc).level
        assertEquals(Level.OK, level())
        val session = Pace.session(20.0)
        // 85% of one session's share gives NEAR, and 150% gives OVER_SESSION.
        assertEquals(Level.NEAR, level(spend(session * 0.85)))
        assertEquals(Level.OVER_SESSION, level(spend(session * 1.5)))
        // Spends of earlier sessions this week add up past the week's share.
        assertEquals(Level.OVER_WEEK, level(spend(6.0, now - 2 * Pace.SESSION_MS), spend(0.01)))
        val m = Meters.compute(Provider.ANTHROPIC, listOf(spend(20.0)), 20.0, now, utc)
        assertEquals(Level.LIMIT, m.level)
        // A spend equal to the cap reaches LIMIT with exactly 0.0 left.
        assertEquals(0.0, m.left!!, 0.0)
        // Other providers' spends and a missing cap leave it OK.
        assertEquals(Level.OK, Meters.compute(Provider.OPENAI, listOf(spend(50.0)), 20.0, now, utc).level)
        assertEquals(Level.OK, Meters.compute(Provider.ANTHROPIC, listOf(spend(50.0)), null, now, utc).level)
    }

    @Test
    fun pricesCostTokensAndSearches() {
        val m = RemoteModel(Provider.ANTHROPIC, "claude-haiku-4-5")
        // Expected total is 0.012 dollars for 1000 input tokens, 200 output tokens and one web
        // search.
        assertEquals(0.001 + 0.001 + 0.01, Prices.cost(m, Usage(input = 1000, output = 200, webSearches = 1)), 1e-9)
        val unknown = RemoteModel(Provider.ANTHROPIC, "claude-unknown")
        assertFalse(Prices.known(unknown))
        assertEquals(0.01, Prices.cost(unknown, Usage(input = 1000)), 1e-9)   // the stand-in rate
        // Prices.custom is global, so finally restores it. With Price(1.0, 2.0), 1000 input tokens
        // cost 1000 × 1.0 / 1,000,000 = 0.001.
        Prices.custom = mapOf(unknown.key to Prices.Price(1.0, 2.0))
        try { assertEquals(0.001, Prices.cost(unknown, Usage(input = 1000)), 1e-9) } finally { Prices.custom = emptyMap() }
        // Amounts below one cent are shown as "<$0.01".
        assertEquals("<\$0.01", Prices.format(0.004))
    }

    @Test
    fun plannerCompressesNearTheWindowAndKeepsFromAUserTurn() {
        // Calibration is shared state, so it is reset to keep the thresholds below fixed.
        ContextPlanner.resetCalibration()
        assertFalse(ContextPlanner.needsCompression(5600, 8000))
        // Against an 8000-token window, compression starts between 5600 and 5700 tokens.
        assertTrue(ContextPlanner.needsCompression(5700, 8000))
        val msgs = (0 until 10).map { Message(role = if (it % 2 == 0) Role.USER else Role.ASSISTANT, content = "x") }
        val keep = ContextPlanner.keepFrom(msgs, List(10) { 1000 }, 0, 0, 8000)
        assertEquals(Role.USER, msgs[keep].role)
        // Even indices are user turns, so the cut lands on 6 or 8.
        assertTrue(keep in 6..8)
        assertTrue(ContextPlanner.worthFolding(List(10) { 1000 }, 0, keep, 8000))
        // Six messages of 1200 tokens fall into two chunks of three.
        assertEquals(listOf(0 until 3, 3 until 6), ContextPlanner.chunks(List(6) { 1200 }, 0, 6, 8000))
        val big = mutableListOf(ApiMessage("tool", "y".repeat(20_000)), ApiMessage("user", "hi"))
        // Returns the number of tool results shortened. The 20,000-character result is cut below
        // 600 characters.
        assertEquals(1, ContextPlanner.trimToolResults(big, 8000))
        assertTrue(big[0].content.length < 600)
    }

    @Test
    fun docIndexFindsThePageAndReadsPages() {
        // Pages are joined with DocIndex's own break character, which gives three pages.
        val text = listOf("Cats purr and sleep.", "The reactor coolant loop runs at high pressure.", "Dogs bark.")
            .joinToString(DocIndex.PAGE_BREAK.toString())
        val idx = DocIndex(text)
        assertTrue(idx.hasPages)
        assertEquals(2, idx.search("coolant pressure").first().page)
        // A query made only of "the" and "and" finds nothing.
        assertTrue(idx.search("the and").isEmpty())
        // Reads pages 2 to 3 within a budget of 10,000 and returns the text with the last page
        // read.
        val (read, last) = idx.read(2, 3, 10_000)
        assertEquals(3, last)
        assertTrue("--- page 2 ---" in read && "Dogs bark." in read && "Cats" !in read)
        assertEquals(2, idx.read(2, 3, 60).second)   // a later page past the budget is left for the next read
        assertEquals("section", DocIndex("no breaks").unit)
    }

    @Test
    fun backupRoundTripsAndRefusesAWrongPassword() {
        val dir = Files.createTempDirectory("files").toFile()
        dir.resolve("chats").mkdirs(); dir.resolve("chats/a.json").writeText("{}")
        // The python folder is left out of the backup and isn't restored.
        dir.resolve("python").mkdirs(); dir.resolve("python/x").writeText("regenerated")
        val out = ByteArrayOutputStream()
        Backup.write(out, "pw".toCharArray(), "1.0", dir, mapOf("settings" to mapOf("n" to 3L, "s" to setOf("a"))), mapOf("ANTHROPIC" to "k"))
        val staging = Files.createTempDirectory("staging").toFile()
        val c = Backup.read(out.toByteArray().inputStream(), "pw".toCharArray(), staging)
        assertEquals("{}", c.files.resolve("chats/a.json").readText())
        assertFalse(c.files.resolve("python/x").exists())
        assertEquals(mapOf("n" to 3L, "s" to setOf("a")), c.prefs["settings"])
        assertEquals(mapOf("ANTHROPIC" to "k"), c.apiKeys)
        val wrong = runCatching { Backup.read(out.toByteArray().inputStream(), "nope".toCharArray(), staging) }.exceptionOrNull()
        assertEquals("Wrong password.", wrong?.message)
        // A wrong password also removes the staging directory.
        assertFalse(staging.exists())
    }

    @Test
    fun thinkTagsAndToolCallTextAreSplitOff() {
        assertEquals(ThinkSplitter.Split("plan", "{\"a\":1}"), ThinkSplitter.split("<think>plan</think>\n{\"a\":1}"))
        // A think block that never closes leaves an empty answer.
        assertEquals("", ThinkSplitter.split("<think>still going").answer)
        assertEquals("plain", ThinkSplitter.split("plain").answer)
        assertEquals("Done.", ToolCallText.strip("Done.<tool_call>{\"name\":\"x\"}</tool_call>"))
        assertNull(ApiProfile.toolRecord(emptyList()))
    }
}
