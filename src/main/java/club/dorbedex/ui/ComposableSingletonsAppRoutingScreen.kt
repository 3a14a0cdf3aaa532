/*
 * Holds fixed pieces of Compose UI for the routing screen as top-level lambda values, each created
 * once and reused wherever a slot needs it. Every lambda reads only string resources, Material
 * icons and theme values and keeps no state of its own, so the same instance can be passed on
 * every recomposition. The receiver type sets where each can go: plain lambdas fit title, icon and
 * dialog slots, RowScope ones fit button content, and LazyItemScope ones are emitted as lazy list
 * items.
 */
package club.dorbedex.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import club.dorbedex.R

internal val routeTitleText: @Composable () -> Unit = { Text(stringResource(R.string.route_title)) }

/**
 * The back label comes from the diag_back resource rather than a route_ string, so editing that
 * string changes this description too.
 */
internal val backIcon: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.diag_back)) }

internal val helpIcon: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Outlined.HelpOutline, contentDescription = stringResource(R.string.route_help_cd)) }

/**
 * fillMaxWidth lets TextAlign.Center center the note across the whole list width, and the 32dp
 * padding applies on all four sides.
 */
internal val banksNoteItem: @Composable LazyItemScope.() -> Unit = { Text(stringResource(R.string.route_banks_note), modifier = Modifier.fillMaxWidth().padding(32.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp, textAlign = TextAlign.Center) }

internal val clearAllLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.route_clear_all), fontSize = 13.sp) }

/**
 * The Box spans the full width, so Alignment.Center places the spinner mid-row with 32dp of space
 * above and below.
 */
internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

/**
 * Same text and size as clearAllLabel, but it is a separate value, so editing one leaves the other
 * unchanged.
 */
internal val clearAllOnlyLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.route_clear_all), fontSize = 13.sp) }

internal val selectAllLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.route_select_all), fontSize = 13.sp) }

internal val allSectionHeader: @Composable LazyItemScope.() -> Unit = { SectionHeader(stringResource(R.string.route_section_all), false) }

internal val saveLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.route_save)) }

internal val exitWithoutSavingLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.route_exit_without_saving)) }

internal val unsavedTitle: @Composable () -> Unit = { Text(stringResource(R.string.route_unsaved_title)) }

internal val unsavedText: @Composable () -> Unit = { Text(stringResource(R.string.route_unsaved_text)) }

internal val helpOkLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.route_help_ok)) }

/**
 * Draws nothing, for slots that must be filled but should show no UI.
 */
internal val emptyContent: @Composable () -> Unit = {}

internal val searchPlaceholder: @Composable () -> Unit = { Text(stringResource(R.string.route_search)) }

/**
 * A null contentDescription makes accessibility services skip the icon.
 */
internal val searchLeadingIcon: @Composable () -> Unit = { Icon(Icons.Filled.Search, contentDescription = null) }

internal val clearSearchIcon: @Composable () -> Unit = { Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.route_clear_cd)) }
