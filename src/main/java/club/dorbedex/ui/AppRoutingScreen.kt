/*
 * Edits per-app routing before it is stored. The stored choice and the installed app list load
 * when the screen opens, and each of the "include" and "exclude" tabs keeps its own selection in
 * remembered state. The pair of current mode and that mode's selection is compared with the stored
 * pair to decide whether anything is unsaved. That flag drives closing: back and the back icon
 * either leave at once or ask first. Saving writes the routing, marks routing as onboarded,
 * reports the change and closes. The helpers below draw rows and headers and change the current
 * mode's selection.
 */
package club.dorbedex.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import club.dorbedex.BuildConfig
import club.dorbedex.HomeViewModel
import club.dorbedex.R
import club.dorbedex.vpn.TunnelController
import club.dorbedex.vpn.VpnState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * These three lists are parallel by index, and the tab index comes from the position in modes, so
 * reordering one list without the others pairs a tab with the wrong label or description.
 */
private val modes = listOf("all", "include", "exclude")
private val tabLabels = listOf(R.string.route_tab_all, R.string.route_tab_include, R.string.route_tab_exclude)
private val modeDescs = listOf(R.string.route_mode_all_desc, R.string.route_mode_include_desc, R.string.route_mode_exclude_desc)

/** Every list item is an AppEntry, keyed by its package, so a row keeps its key across sections. */
private val pkgKey: (Any?) -> Any = { (it as HomeViewModel.AppEntry).pkg }

/**
 * Per-app routing: the "all", "include" and "exclude" modes, each with its own selection of
 * installed apps. Nothing is stored until Save; then [onApplied] (true) lets the caller reconnect
 * a running tunnel and [onClose] leaves.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppRoutingScreen(vm: HomeViewModel, onClose: () -> Unit, onApplied: (Boolean) -> Unit) {
    // Null until loadApps has filled the list in the background.
    val apps by vm.apps.collectAsState()
    val tunnel by TunnelController.state.collectAsState()
    // Starts as "all" and is replaced once the stored routing has been read.
    val mode = remember { mutableStateOf("all") }
    // Each mode keeps its own picks, so switching tabs and back loses nothing; only the picks of
    // the mode shown at Save are stored.
    val includeSel = remember { mutableStateOf(emptySet<String>()) }
    val excludeSel = remember { mutableStateOf(emptySet<String>()) }
    // The stored (mode, packages); null until read, and nothing is dirty before that.
    val saved = remember { mutableStateOf<Pair<String, Set<String>>?>(null) }
    val query = remember { mutableStateOf("") }
    val showSystem = remember { mutableStateOf(false) }
    val help = remember { mutableStateOf(false) }
    val confirmExit = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Runs once while the screen stays composed. loadApps returns at once and fills apps later,
    // while reading the stored routing suspends here.
    LaunchedEffect(Unit) {
        vm.loadApps()
        val stored = vm.repo.appRouting.first()
        // The default "off" reads as "all"; the stored packages belong to the stored mode only.
        mode.value = if (stored.mode == "include" || stored.mode == "exclude") stored.mode else "all"
        if (mode.value == "include") includeSel.value = stored.packages
        if (mode.value == "exclude") excludeSel.value = stored.packages
        // For example, a stored ("off", {a}) gives mode "all" and a saved pair of ("all", {}), so
        // the leftover package does not make the screen dirty.
        saved.value = mode.value to if (mode.value == "all") emptySet() else stored.packages
    }

    // Only the current mode's picks count for the dirty check and for Save.
    val selection = when (mode.value) {
        "include" -> includeSel.value
        "exclude" -> excludeSel.value
        else -> emptySet()
    }
    // Set equality ignores order. With ("include", {a}) saved, switching to an empty "exclude"
    // gives ("exclude", {}) and so is dirty; switching back gives ("include", {a}) and is clean
    // again.
    val dirty = saved.value.let { it != null && it != (mode.value to selection) }
    val close = AppRoutingScreenCloseAction(dirty, onClose, confirmExit)
    val saveAction = AppRoutingScreenSaveAction(dirty, scope, vm, selection, onApplied, onClose, mode)
    // The system back gesture takes the same path as the back icon, so unsaved changes are not
    // dropped silently.
    BackHandler(onBack = close)

    // A blank query keeps every app, since any string contains "".
    val q = query.value.trim()
    // Still loading until the stored choice is in too, so no pick lands before it and is overwritten.
    val visible = if (saved.value == null) null else apps?.filter {
        (showSystem.value || !it.system) &&
            (it.label.contains(q, ignoreCase = true) || it.pkg.contains(q, ignoreCase = true))
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = routeTitleText,
                navigationIcon = { IconButton(onClick = close, content = backIcon) },
                actions = { IconButton(onClick = { help.value = true }, content = helpIcon) },
            )
        },
        bottomBar = {
            Button(onClick = saveAction, modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                // A running tunnel is reconnected by the caller, so the button says so.
                if (dirty && tunnel != VpnState.Disconnected) Text(stringResource(R.string.route_save_reconnect))
                else saveLabel()
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // This is the position of the current mode in modes, which also picks the description
            // below.
            val tab = modes.indexOf(mode.value)
            PrimaryTabRow(selectedTabIndex = tab) {
                modes.forEachIndexed { i, m ->
                    Tab(selected = i == tab, onClick = { mode.value = m }, text = { Text(stringResource(tabLabels[i])) })
                }
            }
            Text(stringResource(modeDescs[tab]), Modifier.padding(16.dp, 8.dp),
                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                placeholder = searchPlaceholder,
                leadingIcon = searchLeadingIcon,
                // An empty slot keeps the text's width steady when the clear icon comes and goes.
                trailingIcon = if (query.value.isEmpty()) emptyContent
                    else { { IconButton(onClick = { query.value = "" }, content = clearSearchIcon) } },
                singleLine = true,
            )
            // The whole row toggles system apps; the Switch has no handler of its own, so one tap
            // does not toggle twice.
            Row(
                Modifier.fillMaxWidth()
                    .toggleable(showSystem.value, role = Role.Switch) { showSystem.value = it }
                    .padding(16.dp, 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(stringResource(R.string.route_show_system), Modifier.weight(1f))
                Switch(checked = showSystem.value, onCheckedChange = null)
            }
            // The count and bulk buttons appear only for a mode with picks, and only after
            // loading.
            if (mode.value != "all" && visible != null) {
                // Bulk actions cover only the apps that pass the current filter. Picked apps that
                // are hidden by the search or the system switch keep their state.
                val pkgs = visible.map { it.pkg }.toSet()
                Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.route_selected_count, selection.size), Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall)
                    // Removes only the visible packages from the current mode's selection.
                    val clearVisible = { updateSelected(mode, includeSel, excludeSel) { it - pkgs } }
                    // With every visible app picked only "clear" is left to offer.
                    if (pkgs.isNotEmpty() && selection.containsAll(pkgs)) TextButton(onClick = clearVisible, content = clearAllOnlyLabel)
                    else {
                        // Adds every visible package, keeping any picks that are hidden.
                        TextButton(onClick = { updateSelected(mode, includeSel, excludeSel) { it + pkgs } }, content = selectAllLabel)
                        // Clear is offered only when at least one visible app is picked.
                        if (pkgs.any { it in selection }) TextButton(onClick = clearVisible, content = clearAllLabel)
                    }
                }
            }
            LazyColumn(Modifier.weight(1f)) {
                when {
                    // A single loading row stands until both the apps and the stored choice are
                    // in.
                    visible == null -> item(content = loadingItem)
                    // In "all" every app goes through the tunnel, so rows only carry a tag.
                    mode.value == "all" -> {
                        val row = AppRoutingItemContent(visible, true, mode, includeSel, excludeSel)
                        items(visible.size, ItemKeyLambda(pkgKey, visible), ItemContentTypeLambda(NullContentTypeLambda, visible)) { row(this, it) }
                    }
                    else -> {
                        // Picked apps are listed first. A toggled row moves between the two
                        // sections, and keying rows by package lets it keep its identity as it
                        // moves.
                        val (chosen, rest) = visible.partition { it.pkg in selection }
                        if (chosen.isNotEmpty()) {
                            val chosenRow = AppRoutingScreenSelectedItem(chosen, mode, includeSel, excludeSel)
                            item { SectionHeader(stringResource(R.string.route_section_selected), true) }
                            items(chosen.size, AppRoutingScreenSelectedItemKey(pkgKey, chosen),
                                AppRoutingScreenSelectedItemContentType(AppRoutingScreenSelectedDefaultContentType, chosen)) { chosenRow.Content(this, it) }
                        }
                        val restRow = AppRoutingScreenPlainItem(rest, mode, includeSel, excludeSel)
                        item(content = allSectionHeader)
                        items(rest.size, AppRoutingScreenPlainItemKey(pkgKey, rest),
                            AppRoutingScreenPlainItemContentType(AppRoutingScreenPlainDefaultContentType, rest)) { restRow.Content(this, it) }
                    }
                }
                // The note follows the list only once the list is shown.
                if (visible != null) item(content = banksNoteItem)
            }
        }
    }

    // The help dialog scrolls because the intro, the three mode texts and the closing note can
    // exceed the screen height.
    if (help.value) AlertDialog(
        onDismissRequest = { help.value = false },
        confirmButton = { TextButton(onClick = { help.value = false }, content = helpOkLabel) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(stringResource(R.string.route_help_intro))
                listOf(
                    R.string.route_help_all_title to R.string.route_help_all_text,
                    R.string.route_help_include_title to R.string.route_help_include_text,
                    R.string.route_help_exclude_title to R.string.route_help_exclude_text,
                ).forEach { (title, text) ->
                    Text(stringResource(title), Modifier.padding(top = 12.dp), fontWeight = FontWeight.SemiBold)
                    Text(stringResource(text))
                }
                Text(stringResource(R.string.route_help_banks), Modifier.padding(top = 12.dp))
            }
        },
    )

    // When there are unsaved changes, leaving asks whether to save or to drop them. Saving goes
    // through the same action as the bottom button.
    if (confirmExit.value) AlertDialog(
        onDismissRequest = { confirmExit.value = false },
        title = unsavedTitle,
        text = unsavedText,
        confirmButton = { TextButton(onClick = saveAction, content = saveLabel) },
        dismissButton = { TextButton(onClick = onClose, content = exitWithoutSavingLabel) },
    )
}

/** One app: label and package, then a checkbox, or the [tag] saying where the app goes. */
@Composable
internal fun AppRow(app: HomeViewModel.AppEntry, selected: Boolean, tag: String?, forVpn: Boolean,
    modifier: Modifier = Modifier, alwaysDirect: Boolean = false, onSelectionChange: (Boolean) -> Unit) {
    // A tagged row only informs; there is nothing to pick in it.
    Row(
        modifier.fillMaxWidth()
            .toggleable(selected, enabled = tag == null, role = Role.Checkbox, onValueChange = onSelectionChange)
            .padding(16.dp, 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives the text whatever is left after the checkbox or tag, so long labels are
        // cut with an ellipsis instead of pushing the checkbox off the row.
        Column(Modifier.weight(1f)) {
            Text(app.label, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(app.pkg, maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The checkbox has no handler; the row's toggleable takes the tap, and a tagged row is
        // disabled. The tag uses the primary color only when the app goes to the VPN and is not
        // forced direct.
        if (tag == null) Checkbox(checked = selected, onCheckedChange = null)
        else Text(tag, style = MaterialTheme.typography.labelSmall,
            color = if (forVpn && !alwaysDirect) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** A list section's title; the [first] one sits closer to what is above it. */
@Composable
internal fun SectionHeader(text: String, first: Boolean) {
    // The first header gets a smaller top gap than later headers, which are set further apart from
    // the rows above them.
    Text(text, Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = if (first) 8.dp else 20.dp, bottom = 4.dp),
        style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
}

/**
 * True only for this build's own package, whatever the mode.
 */
internal fun alwaysDirect(pkg: String, mode: String): Boolean = pkg == BuildConfig.APPLICATION_ID

/**
 * Builds the selection callback for one row from the shared mode and selection states.
 */
internal fun appRowAction(app: HomeViewModel.AppEntry, mode: MutableState<String>, includeSel: MutableState<Set<String>>,
    excludeSel: MutableState<Set<String>>): (Boolean) -> Unit = AppRoutingScreenAllModeSelectionChange(app, mode, includeSel, excludeSel)

/**
 * With unsaved changes the confirmation dialog opens instead of closing; otherwise the screen
 * closes at once.
 */
internal fun attemptClose(dirty: Boolean, onClose: () -> Unit, confirmExit: MutableState<Boolean>) {
    if (dirty) confirmExit.value = true else onClose()
}

/** Stores [mode] with [pendingPackages] when [dirty], then reports the change and closes. */
internal fun save(dirty: Boolean, scope: CoroutineScope, vm: HomeViewModel, pendingPackages: Set<String>,
    onApplied: (Boolean) -> Unit, onClose: () -> Unit, mode: MutableState<String>) {
    // With nothing changed, the screen closes without writing anything and onApplied is not
    // called.
    if (!dirty) return onClose()
    // onClose runs only after both writes finish. Closing earlier would take this screen's
    // remembered scope out of composition, which cancels it and could cut the writes short.
    scope.launch {
        vm.repo.setAppRouting(mode.value, pendingPackages)
        vm.repo.setRoutingOnboarded()
        // On this path the change is always reported as true, so the caller decides on its own
        // whether a tunnel is running and needs a reconnect.
        onApplied(true)
        onClose()
    }
}

/** Applies [toggle] to the selection of the current mode; "all" has none. */
internal fun updateSelected(mode: MutableState<String>, includeSel: MutableState<Set<String>>,
    excludeSel: MutableState<Set<String>>, toggle: (Set<String>) -> Set<String>) {
    // In "all", no branch matches, so toggle is not called and both selections are left as they
    // were.
    when (mode.value) {
        "include" -> includeSel.value = toggle(includeSel.value)
        "exclude" -> excludeSel.value = toggle(excludeSel.value)
    }
}
