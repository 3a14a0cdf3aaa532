/*
 * Renders a card for picking which subscription is active and for adding new ones. The caller owns
 * the list, the active id, the busy flag and the error, and it gets every user action back through
 * callbacks that carry the entry id. The only state kept here is `adding`, plus per-row menu and
 * dialog flags and the add form's text. SubscriptionCard lays out an optional announcement, an
 * optional code row and one SubRow per entry, and each row's status text comes from statusLine.
 * Below the rows it shows either AddForm or an "add more" button, and while busy it disables
 * selection and adding.
 */
package club.dorbedex.ui

import android.content.Context
import android.text.format.Formatter
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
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
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import club.dorbedex.R
import club.dorbedex.data.VlessaSubs
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import java.text.DateFormat
import java.util.Date

/** Карточка подписок: баннер активной подписки, строка кода, список подписок и форма добавления. */
@Composable
fun SubscriptionCard(
    subs: List<VlessaSubs.Entry>,
    activeId: String,
    busy: Boolean,
    error: String?,
    codeRow: CodeRow? = null,
    onAdd: (String) -> Unit,
    onActivate: (String) -> Unit,
    onRefresh: () -> Unit,
    onRemove: (String) -> Unit,
    onOpenUrl: (String) -> Unit,
    onClearError: () -> Unit,
) {
    // Форма добавления раскрыта по «+»; при изменении числа подписок сворачивается.
    var adding by remember { mutableStateOf(false) }
    // Keyed on the list size, so any change in count collapses the form. After a successful onAdd
    // grows the list from 2 to 3 the form closes, and a removal closes it too; on first
    // composition it only re-sets false.
    LaunchedEffect(subs.size) { adding = false }

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(20.dp).fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(stringResource(R.string.sub_title), style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))

            // Баннер объявления — показываем только для активной подписки.
            subs.firstOrNull { it.id == activeId }?.meta?.announce?.let { banner ->
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.secondaryContainer,
                    ),
                ) {
                    Text(
                        banner,
                        modifier = Modifier.padding(12.dp),
                        color = MaterialTheme.colorScheme.onSecondaryContainer,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Spacer(Modifier.height(8.dp))
            }

            // The code row is a selectable option in the same radio group as the subscriptions.
            // Clicks do nothing while it is already active or while busy.
            if (codeRow != null) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = !codeRow.active && !busy, onClick = codeRow.onSelect)
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The RadioButton handles its own clicks, so it repeats the row's guard
                    // instead of relying on the row's enabled flag.
                    RadioButton(
                        selected = codeRow.active,
                        onClick = { if (!codeRow.active && !busy) codeRow.onSelect() },
                    )
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            stringResource(R.string.sub_code_row),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // Only the last five characters are revealed; takeLast returns a shorter
                        // code whole, so a 3-character code appears in full after the mask.
                        Text(
                            "•••••-" + codeRow.code.takeLast(5),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
            // A divider goes before every entry except the first, unless a code row exists, in
            // which case the first entry is also separated from it.
            subs.forEachIndexed { index, entry ->
                if (index > 0 || codeRow != null) HorizontalDivider()
                SubRow(
                    entry = entry,
                    active = entry.id == activeId,
                    busy = busy,
                    onActivate = { onActivate(entry.id) },
                    onRefresh = onRefresh,
                    onRemove = { onRemove(entry.id) },
                    onOpenUrl = onOpenUrl,
                )
            }
            // && binds tighter than ||, so this reads (no entries and no code row) or adding. With
            // nothing to choose from, the form is forced open with the intro; opened by "+", it
            // gets a spacer and no intro.
            if (subs.isEmpty() && codeRow == null || adding) {
                if (!(subs.isEmpty() && codeRow == null)) Spacer(Modifier.height(12.dp))
                AddForm(
                    showIntro = subs.isEmpty() && codeRow == null,
                    busy = busy, error = error,
                    onAdd = onAdd, onClearError = onClearError,
                )
            } else {
                // Подписки есть и не нажато «+» — форма скрыта, но ошибка всё равно видна.
                Spacer(Modifier.height(4.dp))
                // The error is repeated in this branch because AddForm, which normally shows it,
                // is not composed here.
                TextButton(onClick = { adding = true }, enabled = !busy) {
                    Text(stringResource(R.string.sub_add_more))
                }
                if (error != null) {
                    Text(
                        error,
                        color = MaterialTheme.colorScheme.error,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

@Composable
private fun SubRow(
    entry: VlessaSubs.Entry,
    active: Boolean,
    busy: Boolean,
    onActivate: () -> Unit,
    onRefresh: () -> Unit,
    onRemove: () -> Unit,
    onOpenUrl: (String) -> Unit,
) {
    // Captured for statusLine, which is a plain function and needs a Context for resource strings,
    // size formatting and locale.
    val context = LocalContext.current
    // Меню «⋮» с обновлением и удалением; удаление подтверждается диалогом.
    var menuOpen by remember { mutableStateOf(false) }
    var confirmRemove by remember { mutableStateOf(false) }
    // The dialog exists only while confirmRemove is true; every exit resets the flag, and confirm
    // resets it before calling onRemove.
    if (confirmRemove) {
        AlertDialog(
            onDismissRequest = { confirmRemove = false },
            confirmButton = {
                TextButton(onClick = { confirmRemove = false; onRemove() }) {
                    Text(stringResource(R.string.sub_remove))
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmRemove = false }) {
                    Text(stringResource(R.string.sub_cancel))
                }
            },
            title = { Text(stringResource(R.string.sub_remove_title)) },
            text = {
                Text(
                    stringResource(
                        if (active) R.string.sub_remove_text else R.string.sub_remove_text_inactive,
                    ),
                )
            },
        )
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            // Тап по всему ряду делает подписку активной.
            .clickable(enabled = !active && !busy, onClick = onActivate)
            .padding(vertical = 6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            RadioButton(
                selected = active,
                onClick = { if (!active && !busy) onActivate() },
            )
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    entry.name.ifBlank { stringResource(R.string.sub_from_text) },
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The second line is omitted entirely when statusLine returns null.
                statusLine(context, entry)?.let { line ->
                    Text(
                        line,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            Box(contentAlignment = Alignment.TopStart) {
                // The whole button is disabled while busy, so the active row's spinner is not
                // clickable and inactive rows show a disabled menu icon.
                IconButton(onClick = { menuOpen = true }, enabled = !busy) {
                    // Пока активная подписка занята — спиннер вместо «⋮».
                    if (busy && active) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp), strokeWidth = 2.dp,
                        )
                    } else {
                        Icon(
                            Icons.Filled.MoreVert,
                            contentDescription = stringResource(R.string.sub_settings),
                        )
                    }
                }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    // Refresh is offered only for entries with a non-blank source. The callback
                    // takes no id because the card's onRefresh is passed through unchanged.
                    if (entry.source.isNotBlank()) {
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.sub_refresh)) },
                            onClick = { menuOpen = false; onRefresh() },
                        )
                    }
                    // Remove does not call onRemove directly; it closes the menu and opens the
                    // confirmation dialog.
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.sub_remove)) },
                        onClick = { menuOpen = false; confirmRemove = true },
                    )
                }
            }
        }
        // Ссылки на сайт и поддержку — под заголовком, отступ выровнен с названием (после radio).
        val webUrl = entry.meta?.webUrl
        val supportUrl = entry.meta?.supportUrl
        if (webUrl != null || supportUrl != null) {
            Row(
                modifier = Modifier.padding(start = 40.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                if (webUrl != null) {
                    TextButton(onClick = { onOpenUrl(webUrl) }) {
                        Text(stringResource(R.string.sub_site))
                    }
                }
                // The support link is hidden when it equals the website URL, so a single address
                // yields only the site button.
                if (supportUrl != null && supportUrl != webUrl) {
                    TextButton(onClick = { onOpenUrl(supportUrl) }) {
                        Text(stringResource(R.string.sub_support))
                    }
                }
            }
        }
    }
}

/**
 * Builds "traffic · expiry" from the entry's meta, adding each part only when its data is
 * positive. It returns null when meta is missing or neither part applies.
 */
private fun statusLine(context: Context, e: VlessaSubs.Entry): String? {
    val m = e.meta ?: return null
    val parts = mutableListOf<String>()
    // Zero byte counts mean no traffic data. A positive used with total 0 takes the unlimited
    // form, so 1.5 GB used of 0 shows only the used amount.
    if (m.usedBytes > 0 || m.totalBytes > 0) {
        val used = Formatter.formatShortFileSize(context, m.usedBytes)
        parts += if (m.totalBytes > 0)
            context.getString(
                R.string.sub_traffic_of, used,
                Formatter.formatShortFileSize(context, m.totalBytes),
            )
        else context.getString(R.string.sub_traffic_unlimited, used)
    }
    if (m.expireEpoch > 0) {
        // expireEpoch is in seconds and is scaled by 1000 to compare with currentTimeMillis. Any
        // moment at or past expiry yields the expired label instead of a date.
        val remainingMs = m.expireEpoch * 1000L - System.currentTimeMillis()
        if (remainingMs <= 0) {
            parts += context.getString(R.string.sub_expired)
        } else {
            // Дата окончания — в первой локали конфигурации.
            val locale = context.resources.configuration.locales[0]
            // The MEDIUM style gives a locale-dependent date without time; the same
            // seconds-to-milliseconds scaling is applied.
            val formatted = DateFormat.getDateInstance(DateFormat.MEDIUM, locale)
                .format(Date(m.expireEpoch * 1000L))
            parts += context.getString(R.string.sub_until, formatted)
        }
    }
    // With both parts the result is "traffic · date". An empty list joins to an empty string,
    // which takeIf turns into null.
    return parts.joinToString(" · ").takeIf { it.isNotBlank() }
}

@Composable
private fun AddForm(
    showIntro: Boolean,
    busy: Boolean,
    error: String?,
    onAdd: (String) -> Unit,
    onClearError: () -> Unit,
) {
    // Кнопка «Вставить» берёт текст из буфера обмена и обрезает пробелы/переносы.
    val clipboard = LocalClipboardManager.current
    // Plain remember with no key keeps the text across recompositions but drops it when AddForm
    // leaves composition, for example when the card collapses the form.
    var input by remember { mutableStateOf("") }
    if (showIntro) {
        Text(
            stringResource(R.string.sub_intro),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(16.dp))
    }
    // Typing clears the error only when one is present, so onClearError is not called on every
    // keystroke.
    OutlinedTextField(
        value = input,
        onValueChange = {
            input = it
            if (error != null) onClearError()
        }, modifier = Modifier.fillMaxWidth(),
        label = ComposableSingletonsSubscriptionCard.fieldText,
        placeholder = ComposableSingletonsSubscriptionCard.urlText,
        isError = error != null,
        maxLines = 3,
    )
    Spacer(Modifier.height(12.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        OutlinedButton(
            onClick = {
                val pasted = clipboard.getText()?.text?.trim()
                if (pasted != null) {
                    input = pasted
                    onClearError()
                }
            },
            modifier = Modifier.weight(1f),
            enabled = !busy,
        ) { Text(stringResource(R.string.sub_paste)) }
        // onAdd receives the field text as typed, without trimming. A blank field keeps the button
        // disabled.
        Button(
            onClick = { onAdd(input) }, modifier = Modifier.weight(1f),
            enabled = !busy && input.isNotBlank(),
        ) {
            // Во время добавления — inline-спиннер и другая подпись.
            if (busy) {
                // The spinner only appears while busy, when the button is also disabled, so it
                // acts as a progress label.
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.size(8.dp))
            }
            Text(
                stringResource(
                    if (busy) R.string.sub_adding else R.string.sub_add,
                ),
            )
        }
    }
    // Сканирование QR-кода камерой.
    val context = LocalContext.current
    // A scanned value goes straight to onAdd without passing through the text field, and null or
    // blank results are ignored. runCatching covers exceptions thrown while creating or starting
    // the scanner. Only a success listener is attached, so a cancelled or failed scan produces no
    // action here.
    TextButton(
        onClick = {
            runCatching {
                GmsBarcodeScanning.getClient(context)
                    .startScan()
                    .addOnSuccessListener { barcode ->
                        barcode.rawValue?.trim()
                            ?.takeIf { it.isNotEmpty() }
                            ?.let { onAdd(it) }
                    }
            }
        },
        enabled = !busy,
    ) { Text(stringResource(R.string.sub_scan_qr)) }
    // The field is also marked isError, so the message and the outline share one condition.
    if (error != null) {
        Spacer(Modifier.height(8.dp))
        Text(
            error,
            color = MaterialTheme.colorScheme.error,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
