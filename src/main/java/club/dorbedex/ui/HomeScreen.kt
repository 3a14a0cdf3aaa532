package club.dorbedex.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.NetworkCheck
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import club.dorbedex.R

/**
 * Each slot is a file-level val, so every recomposition passes the same lambda instance instead of
 * building a new one. The RowScope receiver matches the content slot of Material3 buttons. The
 * label is looked up with stringResource during composition, so a locale or configuration change
 * shows the new text.
 */
private val vpnRefusedSettings: @Composable (RowScope.() -> Unit) =
            { Text(stringResource(R.string.vpn_refused_settings)) }

private val subCancel: @Composable (RowScope.() -> Unit) =
            { Text(stringResource(R.string.sub_cancel)) }

/**
 * Slots without a RowScope receiver fit plain composable parameters that take () -> Unit, such as
 * a dialog's title or body.
 */
private val vpnRefusedTitle: @Composable (() -> Unit) = { Text(stringResource(R.string.vpn_refused_title)) }

private val vpnRefusedText: @Composable (() -> Unit) =
                { Text(stringResource(R.string.vpn_refused_text)) }

private val subAdd: @Composable (RowScope.() -> Unit) =
            { Text(stringResource(R.string.sub_add)) }

/**
 * This holds the same text as subCancel as a separate value, so changing one leaves the other as
 * it is.
 */
private val subCancel2: @Composable (RowScope.() -> Unit) =
            { Text(stringResource(R.string.sub_cancel)) }

private val clipTitle: @Composable (() -> Unit) =
            { Text(stringResource(R.string.clip_title)) }

private val brandRow: @Composable (() -> Unit) =
                    {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The image is decorative because brand_title follows in the same row,
                            // so it carries no description.
                            Image(
                                painter = painterResource(R.drawable.orden_shield),
                                contentDescription = null,
                                modifier = Modifier.size(26.dp),
                            )
                            // This 8.dp gap between image and title is the same spacing the button
                            // slots put between icon and label.
                            Spacer(Modifier.width(8.dp))
                            Text(stringResource(R.string.brand_title))
                        }
                    }

/**
 * This is an icon-only control, so it needs its own contentDescription for accessibility.
 */
private val menuIcon: @Composable (() -> Unit) =
                            {
                                Icon(
                                    imageVector = Icons.Filled.Menu,
                                    contentDescription = stringResource(R.string.menu_open),
                                )
                            }

private val playUpdateLater: @Composable (RowScope.() -> Unit) =
                    { Text(stringResource(R.string.play_update_later)) }

private val playUpdateOpen: @Composable (RowScope.() -> Unit) =
                    { Text(stringResource(R.string.play_update_open)) }

private val routeHelpOk: @Composable (RowScope.() -> Unit) =
                    { Text(stringResource(R.string.route_help_ok)) }

/**
 * This holds the same text as routeHelpOk as a separate value, so changing one leaves the other as
 * it is.
 */
private val routeHelpOk2: @Composable (RowScope.() -> Unit) =
                    { Text(stringResource(R.string.route_help_ok)) }

/**
 * The icon has a null contentDescription because the Text beside it already names the button. A
 * description here would make screen readers announce the label twice.
 */
private val homeAppRoutingButton: @Composable (RowScope.() -> Unit) =
                    {
                        Icon(
                            imageVector = Icons.Filled.Settings,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(stringResource(R.string.home_app_routing))
                    }

/**
 * This uses a 20.dp icon to match homeAppRoutingButton, larger than the 18.dp icons in the button
 * slots further down.
 */
private val homeCheckConnectionOutlined: @Composable (RowScope.() -> Unit) =
                    {
                        Icon(
                            imageVector = Icons.Filled.NetworkCheck,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(stringResource(R.string.home_check_connection))
                    }

private val homeLater: @Composable (RowScope.() -> Unit) =
                    { Text(stringResource(R.string.home_later)) }

private val homeUpdate: @Composable (RowScope.() -> Unit) =
                    { Text(stringResource(R.string.home_update)) }

private val noticeHide: @Composable (RowScope.() -> Unit) =
                    { Text(stringResource(R.string.notice_hide)) }

private val shapedBuyWa: @Composable (RowScope.() -> Unit) =
                    { Text(stringResource(R.string.shaped_buy_wa)) }

private val shapedBuyChat: @Composable (RowScope.() -> Unit) =
                    { Text(stringResource(R.string.shaped_buy_chat)) }

private val shapedBuyBot: @Composable (RowScope.() -> Unit) =
                    { Text(stringResource(R.string.shaped_buy_bot)) }

private val homeExtend: @Composable (RowScope.() -> Unit) =
                        { Text(stringResource(R.string.home_extend)) }

private val homePayWhatsappButton: @Composable (RowScope.() -> Unit) =
                    {
                        Icon(
                            imageVector = Icons.Filled.CreditCard,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(stringResource(R.string.home_pay_whatsapp))
                    }

private val homeChangeCode: @Composable (RowScope.() -> Unit) =
                    { Text(stringResource(R.string.home_change_code)) }

private val homeInviteFriendButton: @Composable (RowScope.() -> Unit) =
                    {
                        Icon(
                            imageVector = Icons.Filled.PersonAdd,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(stringResource(R.string.home_invite_friend))
                    }

private val homeSignOut: @Composable (RowScope.() -> Unit) =
                    { Text(stringResource(R.string.home_sign_out)) }

private val homeTryNowButton: @Composable (RowScope.() -> Unit) =
                    {
                        Icon(
                            imageVector = Icons.Filled.Refresh,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(stringResource(R.string.home_try_now))
                    }

/**
 * This has the same label and icon as homeCheckConnectionOutlined, but with an 18.dp icon to match
 * the neighbouring 18.dp button icons. Editing one of the two leaves the other unchanged.
 */
private val homeCheckConnectionOutlined2: @Composable (RowScope.() -> Unit) =
                    {
                        Icon(
                            imageVector = Icons.Filled.NetworkCheck,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(stringResource(R.string.home_check_connection))
                    }

private val homeStopVpn: @Composable (RowScope.() -> Unit) =
                            { Text(stringResource(R.string.home_stop_vpn)) }

private val homeAccessCode: @Composable (() -> Unit) =
                            { Text(stringResource(R.string.home_access_code)) }

private val codePlaceholder: @Composable (() -> Unit) =
                        { Text(stringResource(R.string.code_placeholder)) }

private val homeGetCodeBot: @Composable (RowScope.() -> Unit) =
                        { Text(stringResource(R.string.home_get_code_bot)) }

private val inviteShareLink: @Composable (RowScope.() -> Unit) =
                        { Text(stringResource(R.string.invite_share_link)) }

private val homeClose: @Composable (RowScope.() -> Unit) =
                        { Text(stringResource(R.string.home_close)) }

private val homeInviteFriend: @Composable (() -> Unit) =
                        { Text(stringResource(R.string.home_invite_friend)) }

/**
 * The AutoMirrored arrow flips in right-to-left layouts, so "back" points the expected way.
 */
private val diagBackIcon: @Composable (() -> Unit) =
                    {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.diag_back),
                        )
                    }

// PLACEHOLDER
@Composable
fun HomeScreen(model: club.dorbedex.HomeViewModel) { Text("home") }
