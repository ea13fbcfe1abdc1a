package com.alteria.app.agent

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.util.Base64
import com.alteria.app.net.ToolCall
import com.alteria.app.net.ToolSpec
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * The agent's tools: files in the granted folders (over [AgentFiles]), the phone's apps (over
 * [PhoneAgentService]) and the terminal's run_command (run by AppState, through CommandGuard).
 */
object AgentTools {

    /** What one agent chat may reach: the granted folders, and the apps it may operate (package to label). */
    class Scope(val files: AgentFiles, val apps: Map<String, String>)

    /** READ runs at once, ACT asks unless allowed, DANGER always asks. */
    enum class Risk { READ, ACT, DANGER }

    /** The tool's text for the model, and a screenshot as base64 JPEG for vision models. */
    class Result(val text: String, val image: String? = null, val ok: Boolean = true)

    const val RUN_COMMAND = "run_command"

    private val READS = setOf("list_files", "read_file", "search_files", "read_screen", "screenshot")
    private val DANGERS = setOf("delete_file")
    private val ACTS = setOf("write_file", "edit_file", "make_folder", "tap", "type_text", "scroll",
        "tap_point", "swipe", "open_link", RUN_COMMAND)

    fun risk(tool: String): Risk = when (tool) {
        in READS -> Risk.READ
        in ACTS -> Risk.ACT
        else -> Risk.DANGER
    }

    private fun spec(name: String, description: String, props: String, required: String) =
        ToolSpec(name, description, JSONObject("""{"type":"object","properties":{$props},"required":[$required]}"""))

    private const val PATH = """"path":{"type":"string","description":"Path starting with a folder name"}"""
    private const val ELEMENT = """"element":{"type":"integer","description":"Element number from the latest read_screen"}"""
    private const val XY = """"x":{"type":"integer","description":"0-1000, left to right"},"y":{"type":"integer","description":"0-1000, top to bottom"}"""

    private val fileSpecs = listOf(
        spec("list_files", "List a folder's files; an empty path lists your folders.", PATH, ""),
        spec("read_file", "Read a text file with line numbers.", "$PATH,\"start_line\":{\"type\":\"integer\"}", "\"path\""),
        spec("write_file", "Create or overwrite a text file.", "$PATH,\"content\":{\"type\":\"string\"}", "\"path\",\"content\""),
        spec("edit_file", "Replace old_text, copied exactly from the file and found once, with new_text.",
            "$PATH,\"old_text\":{\"type\":\"string\"},\"new_text\":{\"type\":\"string\"}", "\"path\",\"old_text\",\"new_text\""),
        spec("make_folder", "Create a folder.", PATH, "\"path\""),
        spec("delete_file", "Delete a file or an empty folder.", PATH, "\"path\""),
        spec("search_files", "Find files whose name or lines contain the text.",
            "\"query\":{\"type\":\"string\"},$PATH", "\"query\""),
    )

    private val phoneSpecs = listOf(
        spec("read_screen", "Read the screen as numbered elements.", "", ""),
        spec("tap", "Tap an element.", ELEMENT, "\"element\""),
        spec("type_text", "Type text into a text field element.", "$ELEMENT,\"text\":{\"type\":\"string\"}", "\"element\",\"text\""),
        spec("scroll", "Scroll a scrollable element.", "$ELEMENT,\"direction\":{\"type\":\"string\",\"enum\":[\"down\",\"up\"]}", "\"element\""),
        spec("open_link", "Open a web address in the browser.", "\"url\":{\"type\":\"string\"}", "\"url\""),
    )

    private val visionSpecs = listOf(
        spec("screenshot", "Take a screenshot with a 0-1000 grid drawn on it.", "", ""),
        spec("tap_point", "Tap a point of the screenshot's grid.", XY, "\"x\",\"y\""),
        spec("swipe", "Swipe from one grid point to another.",
            "\"x1\":{\"type\":\"integer\"},\"y1\":{\"type\":\"integer\"},\"x2\":{\"type\":\"integer\"},\"y2\":{\"type\":\"integer\"}",
            "\"x1\",\"y1\",\"x2\",\"y2\""),
    )

    val runCommandSpec = spec(RUN_COMMAND, "Run a shell command in your terminal, in your workspace folder.",
        "\"command\":{\"type\":\"string\"},\"timeout_seconds\":{\"type\":\"integer\",\"description\":\"Default 120\"}", "\"command\"")

    /** The tools of a scope: folder tools, phone tools when apps are allowed (screen pictures for vision models), run_command. */
    fun specs(scope: Scope, vision: Boolean): List<ToolSpec> =
        fileSpecs + (if (scope.apps.isNotEmpty()) phoneSpecs + (if (vision) visionSpecs else emptyList()) else emptyList()) +
            runCommandSpec

    /** The step label for a call. */
    fun label(call: ToolCall): String {
        val a = args(call)
        return when (call.name) {
            "list_files" -> "Listed ${a.optString("path").ifBlank { "folders" }}"
            "read_file" -> "Read ${a.optString("path")}"
            "write_file" -> "Wrote ${a.optString("path")}"
            "edit_file" -> "Edited ${a.optString("path")}"
            "make_folder" -> "Made folder ${a.optString("path")}"
            "delete_file" -> "Delete ${a.optString("path")}"
            "search_files" -> "Searched files for “${a.optString("query")}”"
            "type_text" -> "Type “${a.optString("text").take(40)}”"
            "open_link" -> "Open ${a.optString("url")}"
            else -> call.name.replace('_', ' ').replaceFirstChar { it.uppercase() }
        }
    }

    private fun args(call: ToolCall) = runCatching { JSONObject(call.arguments) }.getOrDefault(JSONObject())

    /** Runs one call. Never throws: a refusal or failure becomes text the model reads. */
    suspend fun run(context: Context, scope: Scope, call: ToolCall): Result = try {
        val a = args(call)
        val f = scope.files
        when (call.name) {
            "list_files" -> Result(f.list(a.optString("path")))
            "read_file" -> Result(f.read(a.optString("path"), a.optInt("start_line", 1), MAX_LINES))
            "write_file" -> Result(f.write(a.optString("path"), a.optString("content")))
            "edit_file" -> Result(f.edit(a.optString("path"), a.optString("old_text"), a.optString("new_text")))
            "make_folder" -> Result(f.makeFolder(a.optString("path")))
            "delete_file" -> Result(f.delete(a.optString("path")))
            "search_files" -> Result(f.search(a.optString("query"), a.optString("path")))
            "open_link" -> openLink(context, a.optString("url"))
            else -> phone(scope, call.name, a)
        }
    } catch (e: AgentFiles.Denied) {
        Result(e.message ?: "Denied.", ok = false)
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Exception) {
        Result("${call.name} failed: ${e.message ?: e.javaClass.simpleName}", ok = false)
    }

    private fun openLink(context: Context, url: String): Result {
        if (!url.startsWith("http://") && !url.startsWith("https://")) return Result("Give a full http(s) URL.", ok = false)
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return Result("Opened $url.")
    }

    private suspend fun phone(scope: Scope, tool: String, a: JSONObject): Result {
        val svc = PhoneAgentService.instance
            ?: return Result("Phone control is switched off: the user can turn on Pocket Agent in Settings → Accessibility.", ok = false)
        val app = svc.foreground
        if (app == null || app !in scope.apps) return Result(
            "The app in front (${app ?: "none"}) isn't one you may operate. Allowed: ${scope.apps.values.sorted().joinToString()}.", ok = false)
        suspend fun after(done: Boolean, what: String): Result {
            delay(SETTLE_MS)
            return Result((if (done) "" else "$what didn't work. ") + svc.readScreen(), ok = done)
        }
        fun px(v: Int, size: Int) = v.coerceIn(0, 1000) / 1000f * size
        val s = svc.screen
        return when (tool) {
            "read_screen" -> Result(svc.readScreen())
            "tap" -> after(svc.tap(a.optInt("element")), "The tap")
            "type_text" -> after(svc.typeText(a.optInt("element"), a.optString("text")), "Typing")
            "scroll" -> after(svc.scroll(a.optInt("element"), a.optString("direction", "down") != "up"), "Scrolling")
            "screenshot" -> shot(svc)
            "tap_point" -> {
                val x = px(a.optInt("x"), s.width()); val y = px(a.optInt("y"), s.height())
                svc.gesture(x, y, x, y, 50); delay(SETTLE_MS); shot(svc)
            }
            "swipe" -> {
                svc.gesture(px(a.optInt("x1"), s.width()), px(a.optInt("y1"), s.height()),
                    px(a.optInt("x2"), s.width()), px(a.optInt("y2"), s.height()), 300)
                delay(SETTLE_MS); shot(svc)
            }
            else -> Result("Unknown tool: $tool", ok = false)
        }
    }

    private suspend fun shot(svc: PhoneAgentService): Result {
        val bmp = svc.screenshot() ?: return Result("The screenshot failed.", ok = false)
        return Result("Screenshot of ${svc.foreground} with a 0-1000 grid.", image = withGrid(bmp))
    }

    /** The screenshot scaled down, with grid lines every 100 of 1000, as base64 JPEG. */
    private fun withGrid(src: Bitmap): String {
        val scale = minOf(1f, MAX_SHOT / maxOf(src.width, src.height).toFloat())
        val bmp = Bitmap.createScaledBitmap(src, (src.width * scale).toInt().coerceAtLeast(1), (src.height * scale).toInt().coerceAtLeast(1), true)
            .copy(Bitmap.Config.ARGB_8888, true)
        val c = Canvas(bmp)
        val line = Paint().apply { color = Color.argb(140, 255, 0, 255); strokeWidth = 1f }
        val label = Paint().apply { color = Color.MAGENTA; textSize = 18f }
        for (i in 1 until 10) {
            val x = bmp.width * i / 10f; val y = bmp.height * i / 10f
            c.drawLine(x, 0f, x, bmp.height.toFloat(), line); c.drawLine(0f, y, bmp.width.toFloat(), y, line)
            c.drawText("${i * 100}", x + 2, 18f, label); c.drawText("${i * 100}", 2f, y - 2, label)
        }
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    private const val MAX_LINES = 400
    private const val SETTLE_MS = 800L
    private const val MAX_SHOT = 1280
}
