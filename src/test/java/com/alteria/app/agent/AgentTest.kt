/*
 * Tests the agent layer: a per-chat shell with its working directory and timeout, file tools run
 * on a folder granted through the documents contract, and the risk level of each tool name.
 * FolderProvider serves a temp directory under a fake authority; its companion root must be set
 * before setupContentProvider registers it. The tools then reach that folder only through the tree
 * URI given to AgentFiles. Shell tests run in runBlocking, so async and delay can overlap two
 * commands.
 */
package com.alteria.app.agent

import android.content.Context
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import androidx.test.core.app.ApplicationProvider
import com.alteria.app.net.ToolCall
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * A folder the user granted, served through the documents contract the way Android's storage
 * provider serves one (document ids are paths). A plain ContentProvider: Robolectric calls the
 * query form that DocumentsProvider refuses.
 */
class FolderProvider : ContentProvider() {
    /**
     * Shared by every instance. The test sets it before registering the provider.
     */
    companion object { lateinit var root: File }

    private fun file(uri: Uri) = File(root.parentFile, DocumentsContract.getDocumentId(uri))

    private fun row(c: MatrixCursor, f: File) {
        // Ids are built the same way file() reads them, with forward slashes on every platform, so
        // they can be turned back into files.
        val values = mapOf(Document.COLUMN_DOCUMENT_ID to f.relativeTo(root.parentFile!!).invariantSeparatorsPath,
            Document.COLUMN_DISPLAY_NAME to f.name, Document.COLUMN_SIZE to f.length(),
            Document.COLUMN_MIME_TYPE to if (f.isDirectory) Document.MIME_TYPE_DIR else "text/plain",
            Document.COLUMN_FLAGS to (Document.FLAG_SUPPORTS_WRITE or Document.FLAG_SUPPORTS_DELETE))
        // Fills only the columns the caller asked for. A requested column with no entry here gets
        // null.
        c.addRow(c.columnNames.map { values[it] })
    }

    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        // With no projection, rows carry only the id and display name.
        val c = MatrixCursor(projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME))
        val f = file(uri)
        // A URI ending in "children" lists the directory one level deep. Any other URI returns one
        // row, or none when the file is missing.
        if (uri.lastPathSegment == "children") f.listFiles()?.forEach { row(c, it) } else if (f.exists()) row(c, f)
        return c
    }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    /**
     * Delete and update change nothing and report zero rows.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class AgentTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun theTerminalRunsInTheWorkspaceAndATimeoutInterrupts() = runBlocking {
        // A shell tied to the chat id "chat1", with its own workspace directory.
        val t = AgentTerminal(app, "chat1")
        try {
            val ok = t.run("echo hello; pwd", 10_000)
            assertEquals(0, ok.exitCode)
            assertFalse(ok.timedOut)
            // The expected output has no trailing newline after the pwd line.
            assertEquals("hello\n${t.workspace.canonicalPath}", ok.output)
            assertEquals(3, t.run("sh -c 'exit 3'", 10_000).exitCode)
            t.run("mkdir -p sub && cd sub", 10_000)
            // cd in one run carries over to the next, so the session keeps its shell state between
            // commands.
            assertEquals(File(t.workspace, "sub").canonicalPath, t.cwd)

            // Runs with a 300 ms timeout. The 100 ms delay lets it start before the second call,
            // which must be refused with Busy while it runs.
            val slow = async { t.run("sleep 30", 300) }
            delay(100)
            assertTrue(runCatching { t.run("echo busy", 1000) }.exceptionOrNull() is AgentTerminal.Busy)
            val stopped = slow.await()
            assertTrue(stopped.timedOut)
            assertTrue(stopped.exitCode != 0)
            // After a timeout the same terminal takes commands again.
            assertEquals("after", t.run("echo after", 10_000).output)
            assertTrue(t.isOwnProcess(t.session.pid))
            assertFalse(t.isOwnProcess(1))
        } finally {
            // Runs even when an assertion fails, so the shell is closed either way.
            t.close()
        }
    }

    @Test
    fun folderToolsWorkOnAGrantedFolderAndStayInside() = runBlocking {
        // root is base/Notes, so the document id "Notes" names the granted folder itself.
        val base = Files.createTempDirectory("granted").toFile()
        FolderProvider.root = File(base, "Notes").apply { mkdirs() }
        File(FolderProvider.root, "todo.txt").writeText("buy milk\ncall mum\nbuy milk\n")
        File(FolderProvider.root, "plan.txt").writeText("step one\n")
        val authority = "org.example.documents"
        Robolectric.setupContentProvider(FolderProvider::class.java, authority)
        val tree = DocumentsContract.buildTreeDocumentUri(authority, "Notes").toString()
        // Grants one tree under the display name "Notes"; tool paths begin with that name.
        val scope = AgentTools.Scope(AgentFiles(app, listOf(tree to "Notes")), emptyMap())
        suspend fun run(tool: String, args: String) = AgentTools.run(app, scope, ToolCall("1", tool, args))

        assertEquals("Your folders:\nNotes/", run("list_files", "{}").text)
        // File sizes are replaced with () so the check doesn't depend on byte counts.
        assertEquals("plan.txt  ()\ntodo.txt  ()", run("list_files", """{"path":"Notes"}""").text.replace(Regex("\\(\\d+\\)"), "()"))
        assertEquals("2\tcall mum\n3\tbuy milk\n4\t\n", run("read_file", """{"path":"Notes/todo.txt","start_line":2}""").text)
        assertEquals("Notes/todo.txt:1: buy milk\nNotes/todo.txt:3: buy milk", run("search_files", """{"query":"milk"}""").text)

        val twice = run("edit_file", """{"path":"Notes/todo.txt","old_text":"buy milk","new_text":"x"}""")
        assertEquals("old_text appears 2 times in Notes/todo.txt; include more surrounding text so it's unique.", twice.text)
        val missing = run("edit_file", """{"path":"Notes/todo.txt","old_text":"walk","new_text":"x"}""")
        assertTrue(missing.text.startsWith("old_text wasn't found"))
        // A unique match passes the matcher and goes on to the write.
        val unique = run("edit_file", """{"path":"Notes/todo.txt","old_text":"call mum","new_text":"call dad"}""")
        assertFalse(unique.text.startsWith("old_text"))

        // Dot segments are refused before any lookup.
        assertEquals("Paths can't contain \".\" or \"..\".", run("read_file", """{"path":"Notes/../secret"}""").text)
        // A path whose first part isn't a granted folder name fails.
        assertFalse(run("read_file", """{"path":"Other/x.txt"}""").ok)
        assertEquals("You can't delete a shared folder itself.", run("delete_file", """{"path":"Notes"}""").text)
    }

    @Test
    fun toolRisksDecideWhatAsks() {
        assertEquals(AgentTools.Risk.READ, AgentTools.risk("read_file"))
        assertEquals(AgentTools.Risk.READ, AgentTools.risk("read_screen"))
        assertEquals(AgentTools.Risk.ACT, AgentTools.risk("edit_file"))
        assertEquals(AgentTools.Risk.ACT, AgentTools.risk("tap"))
        assertEquals(AgentTools.Risk.DANGER, AgentTools.risk("delete_file"))
        // A name that isn't known gets the highest risk.
        assertEquals(AgentTools.Risk.DANGER, AgentTools.risk("something_new"))
    }
}
