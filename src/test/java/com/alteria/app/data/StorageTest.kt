/*
 * Round-trips each kind of on-device data through its own class and checks what comes back. Store
 * saves, loads and deletes chats and picks attachment files to clear, KeyVault and Ledger keep
 * keys and spends, and Attachments turns picked content into stored text. Robolectric supplies the
 * application, its files directory and a content resolver whose shadow serves registered streams.
 * Reads go through a fresh load or a new instance, so a test sees what was written rather than
 * what was held in memory.
 */
package com.alteria.app.data

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** What data/ keeps on the device: chats, keys, the spend log and imported attachments. */
@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val store = Store(app)

    @Test
    fun chatSavedIsLoadedAgainWithoutItsStreamingMessage() {
        val step = ToolStep(tool = "web_search", label = "Searched", links = listOf("t" to "https://x"))
        val chat = Chat(title = "T", messages = listOf(
            Message(role = Role.USER, content = "hi", attachments = listOf(Attachment(kind = AttachmentKind.DOCUMENT, name = "a.txt", file = "attachments/a.txt"))),
            Message(role = Role.ASSISTANT, content = "yo", toolSteps = listOf(step), usage = Usage(1, 2, 3, 4, 5), costUsd = 0.5),
            Message(role = Role.ASSISTANT, content = "partial", streaming = true),
        ))
        store.saveChat(chat)
        val loaded = store.loadChats().single()
        // The expected chat drops the third, still-streaming message and holds the assistant's
        // tool step with state FAILED; title, attachments, usage and cost must come back equal.
        assertEquals(chat.copy(messages = chat.messages.take(2).mapIndexed { i, m ->
            if (i == 1) m.copy(toolSteps = listOf(step.copy(state = ToolState.FAILED))) else m
        }), loaded)
        // A payload another chat still refers to outlives the first chat's deletion.
        val payload = File(app.filesDir, "attachments/a.txt").apply { writeText("notes") }
        // This chat reuses the first message, so it also names attachments/a.txt.
        val other = Chat(messages = chat.messages.take(1)).also { store.saveChat(it) }
        store.deleteChat(chat.id)
        assertTrue(payload.exists())
        // Deleting the last chat that names the file removes the file from disk.
        store.deleteChat(other.id)
        assertFalse(payload.exists())
        assertTrue(store.loadChats().isEmpty())
    }

    @Test
    fun cleanUpKeepsFilesOfRecentChatsAndYoungOrphans() {
        // Ages are in milliseconds; now is day 100, and each file's modified time is now minus its
        // age.
        val day = 24L * 60 * 60 * 1000
        val now = 100 * day
        fun file(name: String, age: Long) = File(store.attachmentDir, name).apply { writeText("x"); setLastModified(now - age) }
        val used = file("used", 10 * day); val stale = file("stale", 10 * day)
        val orphan = file("orphan", 2 * day); val young = file("young", 1000)
        fun chat(updated: Long, f: String) = Store.chatToJson(Chat(updated = updated, messages = listOf(
            Message(role = Role.USER, content = "", attachments = listOf(Attachment(kind = AttachmentKind.IMAGE, name = f, file = "attachments/$f")))))).toString()
        // The chat naming used was updated a day before now and the one naming stale five days
        // before; no chat names orphan or young.
        val jsons = listOf(chat(now - day, "used"), chat(now - 5 * day, "stale"))
        // With 3, stale goes because its chat is five days old, and orphan goes because nothing
        // names it and it is two days old; used and young (1000 ms old) stay.
        assertEquals(setOf(stale, orphan), Store.filesToDelete(listOf(used, stale, orphan, young), jsons, 3, now)!!.toSet())
        // With 0 the stale chat's file is kept as well, which leaves only orphan.
        assertEquals(setOf(orphan), Store.filesToDelete(listOf(used, stale, orphan, young), jsons, 0, now)!!.toSet())
        // A single chat JSON that fails to parse makes the result null, even with an orphan
        // present.
        assertNull(Store.filesToDelete(listOf(orphan), jsons + "{broken", 3, now))
    }

    @Test
    fun keyVaultAndLedgerKeepWhatTheyAreGiven() {
        val vault = KeyVault(app)
        assertFalse(vault.has(Provider.OPENAI))
        // The key is stored without the spaces around it.
        vault.set(Provider.OPENAI, " sk-abcdef123456 ")
        assertEquals("sk-abcdef123456", vault.get(Provider.OPENAI))
        // mask keeps the first four and last four characters, so sk-abcdef123456 becomes
        // sk-a…3456.
        assertEquals("sk-a…3456", KeyVault.mask(vault.get(Provider.OPENAI)!!))
        vault.remove(Provider.OPENAI)
        assertNull(vault.get(Provider.OPENAI))

        val ledger = Ledger(app)
        val s = Spend(5L, Provider.GOOGLE, "gemini", Usage(1, 2, 3, 4, 5), 0.25, estimated = true)
        ledger.add(s)
        File(app.filesDir, "spend.jsonl").appendText("not json\n")
        ledger.add(s.copy(time = 6L))
        // A non-JSON line was appended to spend.jsonl between the two adds; a new Ledger rereading
        // the file skips it and returns both spends in the order they were added.
        assertEquals(listOf(s, s.copy(time = 6L)), Ledger(app).all())
    }

    @Test
    fun textAndPdfDocumentsImportAsText() = runBlocking {
        val files = Attachments(app, store)
        val resolver = shadowOf(app.contentResolver)
        val txt = Uri.parse("content://picked/notes.txt")
        resolver.registerInputStream(txt, "line one\nline two".byteInputStream())
        val doc = files.import_(txt, vision = true).single()
        assertEquals(AttachmentKind.DOCUMENT, doc.kind)
        assertEquals("line one\nline two", files.readText(doc))
        // chars counts the stored text: eight characters, a newline and eight more, 17 in all.
        assertEquals(17, doc.chars)

        // PDFBox on Android needs its resources loaded before documents and fonts are used.
        PDFBoxResourceLoader.init(app)
        // Builds a two-page PDF in memory, with one line of 12-point Helvetica text on each page,
        // for the import below.
        val pdf = ByteArrayOutputStream().also { out ->
            PDDocument().use { d ->
                for (words in listOf("First page words", "Second page words")) {
                    val page = PDPage().also { d.addPage(it) }
                    PDPageContentStream(d, page).use { c ->
                        c.beginText(); c.setFont(PDType1Font.HELVETICA, 12f); c.newLineAtOffset(50f, 700f)
                        c.showText(words); c.endText()
                    }
                }
                d.save(out)
            }
        }.toByteArray()
        val pdfUri = Uri.parse("content://picked/report.pdf")
        resolver.registerInputStream(pdfUri, pdf.inputStream())
        val a = files.import_(pdfUri, vision = true).single()
        assertEquals(2, a.pages)
        // DocIndex splits the stored text back into one entry per page.
        assertEquals(listOf("First page words", "Second page words"), DocIndex(files.readText(a)).pages)
        files.discard(a)
        assertFalse(files.file(a).exists())

        val bin = Uri.parse("content://picked/blob.bin")
        resolver.registerInputStream(bin, byteArrayOf(1, 2).inputStream())
        // Two bytes under a .bin name aren't imported as text: import_ throws
        // Attachments.ImportException.
        val refused = runCatching { files.import_(bin, vision = true) }.exceptionOrNull()
        assertTrue(refused is Attachments.ImportException)
    }
}
