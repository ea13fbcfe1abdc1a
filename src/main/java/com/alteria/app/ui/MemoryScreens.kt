/*
 * Renders the memory and profile screens and the dialog for reviewing a tidy-up, all reading and
 * writing one shared AppState. MemoryScreen adds and deletes memories, starts or stops a tidy,
 * shows its progress and can clear everything after a confirmation. TidyReview appears only while
 * state.tidyProposal holds a list, and stays open until the user applies or discards it.
 * ProfileScreen edits local copies of the profile fields and writes them back in a single
 * updateProfile call when the user leaves. Both screens return to state.memoryBack.
 */
package com.alteria.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.alteria.app.AppState
import kotlinx.coroutines.delay

// MARK: - Memory

@Composable
fun MemoryScreen(state: AppState) {
    val c = MaterialTheme.colorScheme
    // Only the dialog below reads this flag; it is reset whenever the screen leaves composition.
    var confirmClear by remember { mutableStateOf(false) }

    SubScreen("Memory", { state.screen = state.memoryBack }) {
        Text(
            "Things the model knows about you. They're added automatically as you chat " +
                "${if (state.autoLearn) "(learning is on)" else "(learning is off)"}, " +
                "and you can add or remove them here.",
            color = c.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium,
        )

        Section("Add a memory") {
            // Kept inside the section's content, and emptied right after each add so the field is
            // ready for the next entry.
            var text by remember { mutableStateOf("") }
            OutlinedTextField(
                value = text, onValueChange = { text = it }, modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("e.g. I prefer short answers") },
            )
            // Blank or whitespace-only input keeps the button disabled; non-blank text is passed
            // to addMemory exactly as typed, with no trimming here.
            Button(
                onClick = { state.addMemory(text); text = "" },
                enabled = text.isNotBlank(),
            ) {
                Text("Add")
            }
        }

        // Hidden with fewer than two memories, where there is nothing to merge.
        if (state.memories.size >= 2) {
            Section("Tidy up") {
                Text(
                    "The model merges duplicates and near-duplicates. " +
                        "You review the result before anything changes.",
                    color = c.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (state.tidying) {
                        // Elapsed time while tidying runs.
                        var nowMs by remember { mutableStateOf(System.currentTimeMillis()) }
                        // Runs only while this branch is composed; once tidying turns false the
                        // branch leaves composition and the endless loop is cancelled.
                        LaunchedEffect(Unit) {
                            while (true) { delay(1000); nowMs = System.currentTimeMillis() }
                        }
                        // Whole seconds since tidyStarted, clamped so a start time later than
                        // nowMs shows 0 rather than a negative value. For example, 125000 ms gives
                        // 125 s.
                        val elapsed = ((nowMs - state.tidyStarted) / 1000).coerceAtLeast(0)
                        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(state.tidyStatus, style = MaterialTheme.typography.bodyMedium)
                            // Minutes unpadded, seconds padded to two digits: 125 s shows "2:05"
                            // and 3725 s shows "62:05", because there is no hours field.
                            Text(
                                "${elapsed / 60}:${"%02d".format(elapsed % 60)}",
                                color = c.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        OutlinedButton(onClick = { state.stopTidy() }) { Text("Stop") }
                    } else {
                        // Blocked while a reply is generating; the hint below explains why.
                        Button(
                            onClick = { state.tidyMemories() },
                            enabled = !state.generating,
                        ) {
                            Text("Tidy memories")
                        }
                    }
                }
                // At most one hint appears: the waiting hint only when generating and not tidying,
                // and the paused-chat hint while tidying.
                if (state.generating && !state.tidying) {
                    Text(
                        "Available when the current reply finishes.",
                        color = c.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                    )
                } else if (state.tidying) {
                    Text(
                        "Chat is paused until this finishes.",
                        color = c.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Shown whenever non-null, independent of the two hints above.
                state.tidyError?.let {
                    Text(it, color = c.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
        }

        Section("Saved (${state.memories.size})") {
            if (state.memories.isEmpty()) {
                Text("Nothing yet.", color = c.onSurfaceVariant)
            }
            // The 200 cutoff here and in the loop below is purely positional, so it matches
            // "newest" only if memories is ordered newest first. This screen does no sorting.
            if (state.memories.size > 200) {
                Text(
                    "Only the newest 200 are used in chats. " +
                        "Tidy or delete some to bring older ones back.",
                    color = c.error, style = MaterialTheme.typography.bodySmall,
                )
            }
            // Index 0 gets no separator, index 200 gets the "Not used" label instead of a divider,
            // and every row from 200 on is drawn in the muted colour.
            state.memories.forEachIndexed { index, memory ->
                if (index == 200) {
                    Text(
                        "Not used (older than the newest 200)",
                        modifier = Modifier.padding(top = 12.dp),
                        color = c.onSurfaceVariant, style = MaterialTheme.typography.labelLarge,
                    )
                } else if (index > 0) {
                    HorizontalDivider(color = c.outlineVariant)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        memory.text,
                        modifier = Modifier.weight(1f),
                        color = if (index >= 200) c.onSurfaceVariant
                        else Color.Unspecified,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    // Passes the memory object itself rather than its index.
                    IconButton(onClick = { state.deleteMemory(memory) }) {
                        Icon(
                            Icons.Default.Close, contentDescription = "Forget",
                            modifier = Modifier.size(18.dp), tint = c.onSurfaceVariant,
                        )
                    }
                }
            }
        }

        if (state.memories.isNotEmpty()) {
            TextButton(onClick = { confirmClear = true }) {
                Text("Forget everything", color = c.error)
            }
        }
        Spacer(Modifier.size(24.dp))
    }

    // Drawn outside SubScreen so it overlays the screen; clearMemories runs only from the confirm
    // button, and tapping outside or Cancel just closes the dialog.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            confirmButton = {
                TextButton(onClick = { state.clearMemories(); confirmClear = false }) {
                    Text("Forget", color = c.error)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmClear = false }) { Text("Cancel") }
            },
            title = { Text("Forget everything?") },
        )
    }
}

@Composable
fun TidyReview(state: AppState) {
    val c = MaterialTheme.colorScheme
    // Renders nothing while there is no proposal; setting tidyProposal is what makes the dialog
    // appear.
    val proposal = state.tidyProposal ?: return
    AlertDialog(
        onDismissRequest = { /* force an explicit Apply/Discard decision */ },
        confirmButton = {
            TextButton(onClick = { state.applyTidy() }) { Text("Apply") }
        },
        dismissButton = {
            TextButton(onClick = { state.tidyProposal = null }) { Text("Discard") }
        },
        title = { Text("Tidied: ${state.memories.size} → ${proposal.size}") },
        text = {
            LazyColumn(modifier = Modifier.heightIn(max = 440.dp)) {
                // A single header row scrolls with the list, which is capped at 440 dp tall.
                item {
                    Text(
                        "This list replaces your saved memories.",
                        modifier = Modifier.padding(bottom = 8.dp),
                        color = c.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Items are addressed by index into the proposed list of strings, with a divider
                // before every item except the first.
                items(proposal.size) { i ->
                    if (i > 0) HorizontalDivider(color = c.outlineVariant)
                    Text(
                        proposal[i],
                        modifier = Modifier.padding(vertical = 6.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        },
    )
}

// MARK: - Profile

@Composable
fun ProfileScreen(vm: AppState) {
    // Each field is copied from vm.profile once, when the screen first composes, so later changes
    // to vm.profile do not refresh these fields while the screen is open.
    var name by remember { mutableStateOf(vm.profile.name) }
    var about by remember { mutableStateOf(vm.profile.about) }
    var instructions by remember { mutableStateOf(vm.profile.instructions) }

    // Save when leaving.
    val leave = {
        vm.updateProfile(vm.profile.copy(name = name, about = about, instructions = instructions))
        vm.screen = vm.memoryBack
    }
    // System back runs the same save-and-leave path as the top-bar back action and the Done
    // button, so edits are never dropped by leaving.
    BackHandler { leave() }

    // Passes leave as the back action, so leaving through the top bar also saves.
    SubScreen("Profile", leave) {
        Text(
            "This goes into every conversation so the model knows who it's talking to.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Section("You") {
            OutlinedTextField(name, { name = it }, label = { Text("Your name") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            OutlinedTextField(
                about, { about = it }, label = { Text("Anything else about you") },
                placeholder = { Text("Work, interests, anything useful") },
                modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
            )
        }
        Section("Custom instructions") {
            OutlinedTextField(
                instructions, { instructions = it }, label = { Text("How should the model respond?") },
                placeholder = { Text("e.g. Keep answers short") },
                modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
            )
        }
        Row {
            Spacer(Modifier.weight(1f))
            // Does the same as back: it saves all three fields together and then navigates away.
            Button(onClick = leave) { Text("Done") }
        }
        // The 1 dp width plus 24 dp of bottom padding adds bottom space under the form.
        Spacer(Modifier.width(1.dp).padding(bottom = 24.dp))
    }
}
