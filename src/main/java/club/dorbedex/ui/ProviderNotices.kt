/*
 * Renders provider notice cards from subscription metadata: an expiry card with a renew button
 * when the metadata reports renewal due, an info card built from the metadata's info fields, and,
 * only when links are requested, an announcement card plus centered web and support buttons.
 * ProviderNotices chooses which cards appear and builds their text and click handlers. It then
 * hands each card to Notice, which maps a color name to container and content colors. URLs are
 * never opened here; each goes to the caller's onOpenUrl.
 */
package club.dorbedex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import club.dorbedex.R
import club.dorbedex.vpn.SubscriptionMeta
import java.text.DateFormat
import java.util.Date

/**
 * Recuadros del proveedor: expiración (rojo + renovar), aviso "info" con su
 * color y botón opcional, y — solo con [withLinks] — el aviso "announce" y los
 * enlaces de web y soporte. Cada enlace lo abre [onOpenUrl].
 */
@Composable
fun ProviderNotices(
    meta: SubscriptionMeta,
    expireEpoch: Long,
    withLinks: Boolean,
    onOpenUrl: (String) -> Unit,
) {
    val context = LocalContext.current

    if (meta.renewDue(expireEpoch)) {
        Notice(
            text = if (expireEpoch <= System.currentTimeMillis() / 1000) {
                stringResource(R.string.provider_expired)
            } else {
                // The date is formatted in the device's first configured locale, after converting
                // seconds back to milliseconds for Date, e.g. 1700000000 becomes 1700000000000.
                stringResource(
                    R.string.provider_expiring,
                    DateFormat.getDateInstance(DateFormat.MEDIUM, context.resources.configuration.locales[0])
                        .format(Date(expireEpoch * 1000)),
                )
            },
            color = "red",
            button = stringResource(R.string.provider_renew),
            onButton = remember(meta, onOpenUrl) { { meta.renewUrl?.let(onOpenUrl) } },
        )
    }
    // The info card appears only when infoText is set. Its button label exists only when
    // infoButtonUrl is set and falls back to the generic open label when infoButtonText is null. A
    // null label makes Notice leave out the button.
    meta.infoText?.let { text ->
        Notice(
            text = text,
            color = meta.infoColor,
            button = meta.infoButtonUrl?.let { meta.infoButtonText ?: stringResource(R.string.provider_open) },
            onButton = remember(meta, onOpenUrl) { { meta.infoButtonUrl?.let(onOpenUrl) } },
        )
    }

    // The cards above are already emitted, so returning here skips only the announcement and the
    // links.
    if (!withLinks) return

    // `announce` se muestra sin botón.
    meta.announce?.let { Notice(text = it, color = "blue", button = null, onButton = remember { {} }) }

    // Web y soporte, como TextButtons centrados; soporte se omite si coincide con la web.
    val webUrl = meta.webUrl
    // Support is dropped only when equal to the web URL, so a null web URL with a support URL
    // still shows the support button alone.
    val supportUrl = meta.supportUrl.takeIf { it != webUrl }
    if (webUrl != null || supportUrl != null) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            webUrl?.let { url ->
                TextButton(onClick = remember(url, onOpenUrl) { { onOpenUrl(url) } }) {
                    Text(stringResource(R.string.sub_site))
                }
            }
            supportUrl?.let { url ->
                TextButton(onClick = remember(url, onOpenUrl) { { onOpenUrl(url) } }) {
                    Text(stringResource(R.string.sub_support))
                }
            }
        }
    }
}

/** Tarjeta de aviso con colores según [color] ("red", "green" u otro). */
@Composable
private fun Notice(text: String, color: String?, button: String?, onButton: () -> Unit) {
    val palette = MaterialTheme.colorScheme
    // Only the exact strings red and green get their own colors; null, blue and any other value
    // use the secondary container pair.
    val (container, content) = when (color) {
        "red" -> palette.errorContainer to palette.onErrorContainer
        "green" -> Color(0xFFD7F0DA) to Color(0xFF0F3D17)
        else -> palette.secondaryContainer to palette.onSecondaryContainer
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = container, contentColor = content),
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Text(text = text, style = MaterialTheme.typography.bodyMedium)
            if (button != null) {
                Spacer(Modifier.height(10.dp))
                Button(onClick = onButton, modifier = Modifier.fillMaxWidth()) { Text(button) }
            }
        }
    }
    // The spacer sits outside the card so consecutive notices are separated, including after the
    // last one.
    Spacer(Modifier.height(12.dp))
}
