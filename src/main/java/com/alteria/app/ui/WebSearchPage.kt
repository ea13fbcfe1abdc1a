/*
 * Builds the web search settings page: a master switch, then one card per search source in the
 * user's order, each with reorder arrows, an on/off switch, a price badge and a caption saying
 * what setup is missing. All state lives in AppState. The page reads searchOrder, searchOn, keyed
 * and searxUrl, and changes them only through its update methods, so the page redraws when those
 * values change. Text for each source comes from private extension properties on SearchSource.
 * Below the cards, one line names the source the active model's searches will reach first.
 */
package com.alteria.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alteria.app.AppState
import com.alteria.app.data.Provider
import com.alteria.app.net.SearchOrder
import com.alteria.app.net.SearchSource

/** Per-source copy for the Settings list: [title] names the service, [about] says where the
 *  search happens and what it costs, and [cost] is the price tag next to it. */
private val SearchSource.title: String get() = when (this) {
    // There is no else branch, so this when, like those for short, cost and about, must cover
    // every SearchSource value. A new source won't compile until it has text in all four.
    SearchSource.SEARXNG -> "Your own search server"
    SearchSource.ANTHROPIC -> "Anthropic's search"
    SearchSource.OPENAI -> "OpenAI's search"
    SearchSource.GOOGLE -> "Google Search"
    SearchSource.OLLAMA -> "Ollama's web search"
    SearchSource.DUCKDUCKGO -> "DuckDuckGo"
}

/**
 * This compact name is used only by searchSummary, which joins the sources that are on with
 * arrows, for example "SearXNG → DuckDuckGo".
 */
private val SearchSource.short: String get() = when (this) {
    SearchSource.SEARXNG -> "SearXNG"
    SearchSource.ANTHROPIC -> "Anthropic"
    SearchSource.OPENAI -> "OpenAI"
    SearchSource.GOOGLE -> "Google"
    SearchSource.OLLAMA -> "Ollama"
    SearchSource.DUCKDUCKGO -> "DuckDuckGo"
}

/** The price tag shown on each search method in the list. */
private val SearchSource.cost: Cost get() = when (this) {
    SearchSource.SEARXNG, SearchSource.OLLAMA, SearchSource.DUCKDUCKGO -> Cost.FREE
    SearchSource.GOOGLE -> Cost.ALLOWANCE
    SearchSource.ANTHROPIC, SearchSource.OPENAI -> Cost.PAID
}

private val SearchSource.about: String get() = when (this) {
    SearchSource.SEARXNG ->
        "Any model. SearXNG is free, open-source search you run on a computer at home: " +
        "turn on its JSON format and enter its address here. To use it away from home, " +
        "reach it through Tailscale."
    SearchSource.ANTHROPIC ->
        "Claude only. Claude searches and reads pages on Anthropic's side: steady on any " +
        "network. $10 per 1,000 searches (at most 5 per step), plus the results as tokens."
    SearchSource.OPENAI ->
        "GPT only. GPT searches and opens pages on OpenAI's side. $10 per 1,000 searches, " +
        "plus the results as tokens at the model's rate."
    SearchSource.GOOGLE ->
        "Gemini only. Gemini searches Google and reads pages on Google's side. " +
        "Gemini 3: 5,000 searches a month free, then $14 per 1,000. " +
        "Gemini 2.5: 1,500 a day free, then $35 per 1,000. Plus the results as tokens."
    SearchSource.OLLAMA ->
        "Any model. Searches through ollama.com with your Ollama key; free with an Ollama account."
    SearchSource.DUCKDUCKGO ->
        "Any model. Straight from your phone, no account or setup. It may pause " +
        "for a few minutes if it sees too many searches."
}

/** The current order as a summary line: the sources that are on, first to last. */
fun searchSummary(vm: AppState): String = vm.searchOrder
    .filter { it in vm.searchOn && !(it == SearchSource.SEARXNG && vm.searxUrl.isBlank()) }
    .joinToString(" → ") { it.short }
    .ifEmpty { "No source on" }

/**
 * WebPage lays out the master toggle in an untitled Section, then the source cards and the
 * resulting-source line. A null activeModel is treated as able to use tools, through ?: true.
 */
@Composable
fun WebPage(vm: AppState) {
  val colors = MaterialTheme.colorScheme
  Section("") {
    // The switch shows on only when webSearch is set and the model takes tools. With a tool-less
    // model it shows off and explains why, but the stored webSearch flag is not changed here.
    ToggleRow(
      "Web search",
      if (vm.activeModel?.tools ?: true) "Let the model search the web and read pages when it needs current info." else "The current model isn't trained for tool use.",
      vm.webSearch && (vm.activeModel?.tools ?: true),
      vm::updateWebSearch,
    )
  }

  Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
    Text(
      "Search order",
      color = colors.primary,
      style = MaterialTheme.typography.labelLarge,
      modifier = Modifier.padding(start = 4.dp),
    )
    Text(
      "Each search goes to the first source that's on and works with the model you're using. " +
        "If one on the phone finds nothing, the next one is tried. Use the arrows to change the " +
        "order. Paid searches count in Spending.",
      color = colors.onSurfaceVariant,
      style = MaterialTheme.typography.bodySmall,
      modifier = Modifier.padding(horizontal = 4.dp),
    )
    // Cards follow searchOrder. Each card gets its index and the list size so it can tell whether
    // it is first or last.
    vm.searchOrder.forEachIndexed { i, src ->
      SearchCard(vm, src, i, vm.searchOrder.size)
    }
    // The consequence, in plain words: which source the model's searches will reach.
    vm.searchOn; vm.searxUrl   // read, so a switched source or a changed SearXNG address redraws the line
    // No line is drawn without an active model. top is the first source in order that
    // SearchOrder.usable accepts for this model's provider. When none passes, the text falls back
    // to saying no source is on.
    vm.activeModel?.let { m ->
      val top = vm.searchOrder.firstOrNull { SearchOrder.usable(it, m.provider) }
      Text(
        "With ${m.displayName}: ${top?.title ?: "no source is on, so the model can't search."}",
        color = colors.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(horizontal = 4.dp),
      )
    }
  }
}

/** One source card: order arrows on the left, the source's name, what it costs and where
 *  the search happens in the middle, and its on/off switch on the right. SearXNG adds its
 *  own address setup below. */
@Composable
private fun SearchCard(vm: AppState, src: SearchSource, index: Int, total: Int) {
  val colors = MaterialTheme.colorScheme
  // This reads searchOn so the switch and the caption from needs stay in step with setSearchOn.
  val checked = src in vm.searchOn
  Surface(shape = RoundedCornerShape(16.dp), color = colors.surfaceContainer) {
    Column(Modifier.fillMaxWidth().padding(start = 4.dp, top = 10.dp, end = 14.dp, bottom = 10.dp)) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        Column {
          // The arrows call moveSearch with -1 or +1. The enabled checks disable up on the first
          // card and down on the last (index total - 1), so no move leaves the list.
          IconButton(
            onClick = { vm.moveSearch(src, -1) },
            enabled = index > 0,
            modifier = Modifier.size(40.dp),
          ) { Icon(Icons.Default.KeyboardArrowUp, contentDescription = "Move ${src.title} up") }
          IconButton(
            onClick = { vm.moveSearch(src, +1) },
            enabled = index < total - 1,
            modifier = Modifier.size(40.dp),
          ) { Icon(Icons.Default.KeyboardArrowDown, contentDescription = "Move ${src.title} down") }
        }
        Column(Modifier.weight(1f).padding(start = 4.dp, end = 16.dp)) {
          Text(src.title, style = MaterialTheme.typography.bodyLarge)
          Spacer(Modifier.size(2.dp))
          CostTag(src.cost)
          Spacer(Modifier.size(4.dp))
          Text(src.about, color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
          // Ground rules in caption, only when it actually matters.
          needs(vm, src)?.let {
            Text(it, color = colors.error, style = MaterialTheme.typography.bodySmall)
          }
        }
        // Turning a source on is allowed even when its key or address is missing. needs then shows
        // the problem as an error-coloured caption.
        Switch(
          checked = checked,
          onCheckedChange = { vm.setSearchOn(src, it) },
          colors = SwitchDefaults.colors(checkedTrackColor = colors.primary),
        )
      }
      // Only the SearXNG card gets the address editor under its row.
      if (src == SearchSource.SEARXNG) SearxSettings(vm)
    }
  }
}

/** Plain-words ground rules shown in the caption when a source can't be used as things
 *  stand ("Needs Anthropic API key", "Enter your server's address"), or null when it is
 *  ready to go. Phrased for users: key names and setup steps, no internals. */
private fun needs(vm: AppState, src: SearchSource): String? {
  // A source that is off never shows a caption, even if it couldn't work. The checks run in order,
  // so a missing key is reported before a blank SearXNG address.
  if (src !in vm.searchOn) return null
  // key is the provider whose API key the source needs. When src.provider is null, Ollama still
  // maps to Provider.OLLAMA, while any other source gets null and skips the key check. For
  // example, DuckDuckGo gives null, is not SearXNG, and returns null as ready.
  val key = src.provider ?: (Provider.OLLAMA.takeIf { src == SearchSource.OLLAMA })
  if (key != null && key !in vm.keyed) return "Needs ${key.label} API key (Settings → API keys)."
  if (src == SearchSource.SEARXNG && vm.searxUrl.isBlank()) return "Enter your server's address to use it."
  return null
}

/** The price badge on a search source. */
@Composable
private fun CostTag(cost: Cost) {
  val c = MaterialTheme.colorScheme
  // FREE and ALLOWANCE use fixed colours: the background is the same base colour at 0.18 alpha,
  // though ALLOWANCE uses a separate text colour. PAID follows the theme's error colour at 0.15
  // alpha, so it changes with the theme.
  val (bg, fg) = when (cost) {
    Cost.FREE -> Color(0xFF2E9E6A).copy(alpha = 0.18f) to Color(0xFF2E9E6A)
    Cost.ALLOWANCE -> Color(0xFFE0A100).copy(alpha = 0.18f) to Color(0xFFB98500)
    Cost.PAID -> c.error.copy(alpha = 0.15f) to c.error
  }
  // The Int 50 is a percentage of the corner size, which gives the badge fully rounded ends.
  Surface(shape = RoundedCornerShape(50), color = bg) {
    Text(
      cost.label,
      modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
      style = MaterialTheme.typography.labelSmall,
      color = fg,
      maxLines = 1,
    )
  }
}

/** SearXNG's server address, indented under its card: "Set up"/"Change" opens an inline
 *  address editor, "Clear" removes the saved address. */
@Composable
private fun SearxSettings(vm: AppState) {
  val colors = MaterialTheme.colorScheme
  // editing is local to this composable and is not saved in AppState, so the editor starts closed
  // when the card is composed again.
  var editing by remember { mutableStateOf(false) }
  Column(
    Modifier.padding(start = 48.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      // A non-null searxStatus takes priority over the address. With no status and a blank
      // address, "No server set." is shown, cut to two lines.
      Text(
        vm.searxStatus ?: vm.searxUrl.ifBlank { "No server set." },
        color = colors.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.weight(1f),
      )
      TextButton(onClick = { editing = !editing }) {
        Text(
          if (editing) "Hide"
          else if (vm.searxUrl.isBlank()) "Set up"
          else "Change"
        )
      }
    }
    if (editing) {
        // The draft is remembered under searxUrl as a key. Whenever the saved address changes, the
        // draft resets to it and any unsaved typing is discarded.
        var text by remember(vm.searxUrl) { mutableStateOf(vm.searxUrl) }
        OutlinedTextField(
          text,
          onValueChange = { text = it },
          placeholder = { Text("https://search.example") },
          singleLine = true,
          modifier = Modifier.fillMaxWidth(),
          textStyle = MaterialTheme.typography.bodyMedium,
        )
        Row(verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
          // Clear appears only when an address is saved. It saves an empty string, which makes
          // needs report the missing address again if SearXNG is on.
          if (vm.searxUrl.isNotBlank()) TextButton(onClick = { vm.updateSearxUrl("") }) { Text("Clear") }
          TextButton(onClick = { vm.findSearx() }) {
            Text("Find it")
          }
          // Save stays disabled until the draft differs from the saved address. The text is passed
          // exactly as typed, with no trimming or checks here.
          TextButton(onClick = { vm.updateSearxUrl(text) }, enabled = text != vm.searxUrl) { Text("Save") }
        }
    }
  }
}
