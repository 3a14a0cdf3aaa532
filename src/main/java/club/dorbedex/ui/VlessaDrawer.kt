/*
 * Builds the contents of a modal navigation drawer: a header row with a shield image, the brand
 * title and the installed build's version name, followed by a stack of tappable entries. Every
 * entry goes through the private Item helper, which passes the caller's callback to
 * NavigationDrawerItem unchanged, so navigating and closing the drawer are left to the caller. The
 * diagnostics, settings and privacy entries are always present.
 */
package club.dorbedex.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.NetworkCheck
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import club.dorbedex.BuildConfig
import club.dorbedex.R

/**
 * Navigation drawer with the brand header and the menu entries; some entries are
 * shown only when the matching flag is set.
 */
@Composable
fun VlessaDrawer(
    hasAccess: Boolean,
    showCode: Boolean,
    showProviders: Boolean,
    onApps: () -> Unit,
    onDiagnostics: () -> Unit,
    onCode: () -> Unit,
    onProviders: () -> Unit,
    onSettings: () -> Unit,
    onPrivacy: () -> Unit,
) {
    // ModalDrawerSheet lays its children out in a column, so entries appear in the order they are
    // written here.
    ModalDrawerSheet {
        Row(
            modifier = Modifier.padding(start = 28.dp, top = 24.dp, bottom = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null contentDescription marks the shield as decorative, since the title text
            // beside it already names the app.
            Image(
                painter = painterResource(R.drawable.orden_shield),
                contentDescription = null,
                modifier = Modifier.size(28.dp),
            )
            Spacer(Modifier.width(10.dp))
            Column {
                Text(stringResource(R.string.brand_title), style = MaterialTheme.typography.titleMedium)
                // VERSION_NAME comes from the generated BuildConfig, so the header tracks the
                // build without a string resource.
                Text(BuildConfig.VERSION_NAME, style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        // The 28dp inset matches the header's start padding, so the divider lines up with the
        // shield.
        HorizontalDivider(Modifier.padding(horizontal = 28.dp))
        Spacer(Modifier.size(8.dp))

        // For example, with hasAccess false, showCode true and showProviders false, the order is
        // diagnostics, code, settings, divider, privacy.
        if (hasAccess) {
            Item(Icons.Filled.Apps, stringResource(R.string.home_app_routing), onApps)
        }
        Item(Icons.Filled.NetworkCheck, stringResource(R.string.home_check_connection), onDiagnostics)
        if (showCode) {
            Item(Icons.Filled.VpnKey, stringResource(R.string.menu_code), onCode)
        }
        if (showProviders) {
            Item(Icons.Filled.Storefront, stringResource(R.string.providers_title), onProviders)
        }
        Item(Icons.Filled.Settings, stringResource(R.string.set_title), onSettings)
        // The vertical padding sets the privacy entry apart from the main group.
        HorizontalDivider(Modifier.padding(horizontal = 28.dp, vertical = 8.dp))
        Item(Icons.Filled.PrivacyTip, stringResource(R.string.menu_privacy), onPrivacy)
    }
}

/**
 * Because selected is fixed at false, no entry is ever highlighted as the current screen, and the
 * icon has no description because the label text names the action.
 */
@Composable
private fun Item(icon: ImageVector, label: String, onClick: () -> Unit) {
    NavigationDrawerItem(
        icon = { Icon(icon, null) },
        label = { Text(label) },
        selected = false,
        onClick = onClick,
        modifier = Modifier.padding(horizontal = 12.dp),
    )
}
