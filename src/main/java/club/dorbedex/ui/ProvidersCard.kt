/*
 * Composable UI that renders a card of VPN provider rows. Each row hands its URL to the caller's
 * onOpen callback, and the optional advertising line builds a mailto link the same way, so the
 * card itself never opens anything.
 */
package club.dorbedex.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import club.dorbedex.R
import club.dorbedex.vpn.Providers

/**
 * Card listing VPN providers, with an optional title and an intro line.
 *
 * Each row opens the provider's URL via [onOpen]. An empty [items] renders nothing; the [adsContact] line renders only
 * when non-null and opens a `mailto:` link through [onOpen].
 */
@Composable
fun ProvidersCard(items: List<Providers.Item>, adsContact: String?, showTitle: Boolean = true, onOpen: (String) -> Unit) {
    // Returning before Card means no empty card shell, title or intro text is emitted.
    if (items.isEmpty()) return
    Card(Modifier.fillMaxWidth()) {
        // Horizontal centering applies to the title, intro and ads button; rows fill the width, so
        // their contents follow the row's own layout.
        Column(Modifier.padding(20.dp).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            if (showTitle) {
                Text(stringResource(R.string.providers_title), style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(4.dp))
            }
            Text(
                stringResource(R.string.providers_intro),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
            // A divider goes only before rows after the first, so three items give two dividers,
            // with none above the first row or below the last.
            items.forEachIndexed { i, item ->
                if (i > 0) HorizontalDivider()
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weight makes this column take whatever width remains after the button is
                    // measured, so long names wrap instead of pushing the button off screen.
                    Column(Modifier.weight(1f).padding(end = 12.dp), horizontalAlignment = Alignment.Start) {
                        Text(item.name, style = MaterialTheme.typography.bodyLarge)
                        // Rows with an empty description show only the name.
                        if (item.description.isNotEmpty()) {
                            Text(
                                item.description,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    // The URL is passed to onOpen unchanged.
                    OutlinedButton(onClick = { onOpen(item.url) }) { Text(stringResource(R.string.providers_open)) }
                }
            }
            if (adsContact != null) {
                // This divider separates the ads line from the last row, because the loop adds
                // none after it.
                HorizontalDivider()
                Spacer(Modifier.height(8.dp))
                // The contact string is placed into the mailto URI as given and is also inserted
                // as the format argument of the localized label.
                TextButton(onClick = { onOpen("mailto:$adsContact") }) {
                    Text(
                        stringResource(R.string.providers_ads, adsContact),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
