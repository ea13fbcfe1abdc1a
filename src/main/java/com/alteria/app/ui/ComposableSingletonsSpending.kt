/*
 * Holds fixed composable lambdas that draw the button labels, field labels, dollar prefixes, a
 * dialog title and a warning icon for spending-limit and price settings. Because they live in a
 * singleton object, each lambda is created once, and the same instance is reused on every
 * recomposition.
 */
package com.alteria.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsSpending {
    /**
     * Lambdas typed RowScope.() -> Unit fit the row-scoped content slot of Material 3 buttons,
     * while the plain () -> Unit ones fit slots with no receiver, such as field labels, prefixes,
     * icons and titles.
     */
    internal val okButtonLabel: @Composable RowScope.() -> Unit = @Composable { Text(text = "OK") }

    internal val spendingSettingsButtonLabel: @Composable RowScope.() -> Unit = @Composable { Text(text = "Spending settings") }

    internal val allModelsButtonLabel: @Composable RowScope.() -> Unit = @Composable { Text(text = "All models") }

    internal val monthlyLimitFieldLabel: @Composable () -> Unit = @Composable { Text(text = "Monthly limit") }

    /**
     * The dollar sign is literal text, not formatted from a locale, and the two price fields below
     * repeat the same value.
     */
    internal val monthlyLimitCurrencyPrefix: @Composable () -> Unit = @Composable { Text(text = "$") }

    internal val setLimitButtonLabel: @Composable RowScope.() -> Unit = @Composable { Text(text = "Set") }

    internal val removeLimitButtonLabel: @Composable RowScope.() -> Unit = @Composable { Text(text = "Remove limit") }

    internal val keepLimitButtonLabel: @Composable RowScope.() -> Unit = @Composable { Text(text = "Keep my limit") }

    /**
     * With contentDescription set to null, accessibility services skip the icon, and the tint
     * follows the theme's error color, so it changes with the active color scheme.
     */
    internal val removeLimitWarningIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Warning,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.error,
        )
    }

    internal val removeLimitDialogTitle: @Composable () -> Unit = @Composable { Text(text = "Spend without a limit?") }

    internal val savePricesButtonLabel: @Composable RowScope.() -> Unit = @Composable { Text(text = "Save") }

    internal val useDefaultPricesButtonLabel: @Composable RowScope.() -> Unit = @Composable { Text(text = "Use default") }

    internal val inputPriceFieldLabel: @Composable () -> Unit = @Composable { Text(text = "Input") }

    internal val inputPriceCurrencyPrefix: @Composable () -> Unit = @Composable { Text(text = "$") }

    internal val outputPriceFieldLabel: @Composable () -> Unit = @Composable { Text(text = "Output") }

    internal val outputPriceCurrencyPrefix: @Composable () -> Unit = @Composable { Text(text = "$") }
}
