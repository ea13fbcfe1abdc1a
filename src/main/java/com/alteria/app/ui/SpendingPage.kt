package com.alteria.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.alteria.app.AppState
import com.alteria.app.data.Prices
import com.alteria.app.data.Provider
import com.alteria.app.data.RemoteModel
import com.alteria.app.data.Window

private val L = ComposableSingletonsSpending

/** Per provider with a key: what was spent in this session, week and month, and the monthly limit; then prices per model. */
@Composable
fun SpendingPage(vm: AppState) {
    vm.spendingVersion   // read, so a changed limit or price redraws the page
    val c = MaterialTheme.colorScheme
    for (p in Provider.entries.filter { it in vm.keyed }) {
        val meter = vm.meters[p] ?: continue
        var removing by remember(p) { mutableStateOf(false) }
        Section(p.label) {
            Meter("This session", meter.session)
            Meter("This week", meter.week)
            Meter("This month", meter.month)
            if (meter.estimated) Text("Some of it is estimated: a model had no known price.", color = c.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            var limit by remember(p, vm.spendingVersion) { mutableStateOf(vm.monthlyLimit(p)?.let { "%.2f".format(it) } ?: "") }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(limit, { limit = it }, Modifier.weight(1f), singleLine = true,
                    label = L.monthlyLimitFieldLabel, prefix = L.monthlyLimitCurrencyPrefix,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                Button(onClick = { limit.toDoubleOrNull()?.let { vm.setMonthlyLimit(p, it); vm.setNoLimit(p, false) } },
                    enabled = limit.toDoubleOrNull() != null, content = L.setLimitButtonLabel)
            }
            if (meter.monthly == null) Text("No limit: replies go on whatever they cost.", color = c.error, style = MaterialTheme.typography.bodySmall)
            else OutlinedButton(onClick = { removing = true }, content = L.removeLimitButtonLabel)
        }
        if (removing) AlertDialog(
            onDismissRequest = { removing = false },
            icon = L.removeLimitWarningIcon,
            title = L.removeLimitDialogTitle,
            text = { Text("Without a limit nothing stops ${p.label} spending when a long task or a loop runs up the bill.") },
            confirmButton = { TextButton(onClick = { vm.setNoLimit(p, true); removing = false }, content = L.removeLimitButtonLabel) },
            dismissButton = { TextButton(onClick = { removing = false }, content = L.keepLimitButtonLabel) },
        )
    }
    var all by remember { mutableStateOf(false) }
    Section("Prices per million tokens") {
        Text("Published prices as of ${Prices.CHECKED}. Set your own where they differ.", color = c.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        val shown = if (all) vm.models else listOfNotNull(vm.activeModel)
        for (m in shown) PriceRow(vm, m)
        if (!all && vm.models.size > shown.size) OutlinedButton(onClick = { all = true }, content = L.allModelsButtonLabel)
    }
}

@Composable
private fun Meter(label: String, w: Window) = Column {
    Row {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Text(Prices.format(w.usd) + (w.budget?.let { " of " + Prices.format(it) } ?: ""), style = MaterialTheme.typography.bodyMedium)
    }
    LinearProgressIndicator(progress = { w.frac.coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
}

@Composable
private fun PriceRow(vm: AppState, m: RemoteModel) {
    val price = Prices.of(m)
    var input by remember(m.key, vm.spendingVersion) { mutableStateOf(price?.input?.toString() ?: "") }
    var output by remember(m.key, vm.spendingVersion) { mutableStateOf(price?.output?.toString() ?: "") }
    Text(m.displayName + (Prices.note(m)?.let { " · $it" } ?: ""), style = MaterialTheme.typography.bodyLarge)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(input, { input = it }, Modifier.weight(1f), singleLine = true, label = L.inputPriceFieldLabel,
            prefix = L.inputPriceCurrencyPrefix, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
        OutlinedTextField(output, { output = it }, Modifier.weight(1f), singleLine = true, label = L.outputPriceFieldLabel,
            prefix = L.outputPriceCurrencyPrefix, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        val i = input.toDoubleOrNull(); val o = output.toDoubleOrNull()
        Button(onClick = { vm.setCustomPrice(m, Prices.Price(i!!, o!!)) }, enabled = i != null && o != null, content = L.savePricesButtonLabel)
        if (m.key in Prices.custom) TextButton(onClick = { vm.setCustomPrice(m, null) }, content = L.useDefaultPricesButtonLabel)
    }
}
