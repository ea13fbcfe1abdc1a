package com.alteria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

/** Markdown text as blocks: headings, bullets, quotes, fenced code, rules and paragraphs. */
fun parseBlocks(text: String): List<Block> {
    val out = ArrayList<Block>()
    val para = StringBuilder()
    fun flush() { if (para.isNotBlank()) out += Block.Para(para.toString().trim()); para.setLength(0) }
    val lines = text.lines()
    var i = 0
    while (i < lines.size) {
        val line = lines[i]
        val t = line.trim()
        val bullet = Regex("""^(\s*)([-*+]|\d+[.)])\s+(.*)$""").find(line)
        when {
            t.startsWith("```") -> {
                flush()
                val code = StringBuilder()
                i++
                while (i < lines.size && !lines[i].trim().startsWith("```")) code.appendLine(lines[i++])
                out += Block.Code(t.removePrefix("```").trim(), code.toString().trimEnd())
            }
            t.matches(Regex("""^(-{3,}|\*{3,}|_{3,})$""")) -> { flush(); out += Block.Rule }
            t.startsWith("#") && t.trimStart('#').startsWith(" ") -> {
                flush(); out += Block.Heading(t.takeWhile { it == '#' }.length, t.trimStart('#').trim())
            }
            t.startsWith(">") -> { flush(); out += Block.Quote(t.removePrefix(">").trim()) }
            bullet != null -> {
                flush(); out += Block.Bullet(bullet.groupValues[1].length / 2, bullet.groupValues[2], bullet.groupValues[3])
            }
            t.isEmpty() -> flush()
            else -> para.append(line).append('\n')
        }
        i++
    }
    flush()
    return out
}

/** **bold**, *italic*, `code` and [links](url) as styled text; links carry a "url" annotation. */
fun inline(text: String, code: SpanStyle, link: SpanStyle): AnnotatedString = buildAnnotatedString {
    val pattern = Regex("""\*\*(.+?)\*\*|`([^`]+)`|\[([^\]]+)]\((\S+?)\)|\*([^*\s][^*]*?)\*|_([^_\s][^_]*?)_""")
    var at = 0
    for (m in pattern.findAll(text)) {
        append(text.substring(at, m.range.first))
        val g = m.groupValues
        when {
            g[1].isNotEmpty() -> { pushStyle(SpanStyle(fontWeight = FontWeight.Bold)); append(g[1]); pop() }
            g[2].isNotEmpty() -> { pushStyle(code); append(g[2]); pop() }
            g[3].isNotEmpty() -> { pushStringAnnotation("url", g[4]); pushStyle(link); append(g[3]); pop(); pop() }
            else -> { pushStyle(SpanStyle(fontStyle = FontStyle.Italic)); append(g[5].ifEmpty { g[6] }); pop() }
        }
        at = m.range.last + 1
    }
    append(text.substring(at))
}

/** Draws [blocks]; a tapped link opens in the browser. */
@Composable
fun MarkdownBlocks(blocks: List<Block>, modifier: Modifier = Modifier) {
    val c = MaterialTheme.colorScheme
    val type = MaterialTheme.typography
    val uri = LocalUriHandler.current
    val code = SpanStyle(fontFamily = FontFamily.Monospace, background = LocalExtra.current.code)
    val link = SpanStyle(color = c.primary, textDecoration = TextDecoration.Underline)
    @Composable
    fun Rich(text: String, style: androidx.compose.ui.text.TextStyle, m: Modifier = Modifier) {
        val s = inline(text, code, link)
        ClickableText(s, m, style = style.copy(color = c.onSurface)) { offset ->
            s.getStringAnnotations("url", offset, offset).firstOrNull()?.let { runCatching { uri.openUri(it.item) } }
        }
    }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        for (b in blocks) when (b) {
            is Block.Heading -> Rich(b.text, when (b.level) { 1 -> type.titleLarge; 2 -> type.titleMedium; else -> type.titleSmall })
            is Block.Para -> Rich(b.text, type.bodyLarge)
            is Block.Bullet -> Row(Modifier.padding(start = (12 * b.indent).dp)) {
                Text(if (b.marker.first().isDigit()) b.marker else "•", style = type.bodyLarge, modifier = Modifier.width(22.dp))
                Rich(b.text, type.bodyLarge)
            }
            is Block.Quote -> Row {
                Text("▍", color = c.outline, style = type.bodyLarge)
                Rich(b.text, type.bodyLarge.copy(fontStyle = FontStyle.Italic))
            }
            is Block.Code -> Text(b.text, Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                .background(LocalExtra.current.code).horizontalScroll(rememberScrollState()).padding(10.dp),
                fontFamily = FontFamily.Monospace, style = type.bodySmall, color = c.onSurface, softWrap = false)
            Block.Rule -> HorizontalDivider(color = c.outlineVariant)
        }
    }
}
