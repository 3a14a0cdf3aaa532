/*
 * Builds the main Compose screen of the VPN client and switches between it and the servers,
 * routing, diagnostics, settings and providers screens through one saveable string held in
 * HomeScreen. HomeScreen owns the platform-facing pieces and passes them down as lambdas: the
 * VPN-consent and notification-permission launchers, URL opening, the clipboard check on resume
 * and autoconnect. HomeContent collects the view model's flows and composes the dialogs, the
 * navigation drawer and a scrolling column of cards. ConnectionCard, CodeEntryCard and CabinetCard
 * render the tunnel state, the code entry and the held code's account. Tunnel state comes from
 * TunnelController.state, while account and subscription data come from the view model and its
 * repo flows.
 */
package club.dorbedex.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.text.format.Formatter
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.style.TextAlign
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import club.dorbedex.BuildConfig
import club.dorbedex.HomeViewModel
import club.dorbedex.vpn.TunnelConfig
import club.dorbedex.vpn.TunnelController
import club.dorbedex.vpn.TunnelVpnService
import club.dorbedex.vpn.VpnState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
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
 * Slot lambdas are kept at file level so each dialog and button below passes a fixed content value
 * instead of inline text. The RowScope receivers fit the content parameter of Material3 buttons,
 * and the plain ones fit the AlertDialog title and text slots.
 */
private val vpnRefusedSettings: @Composable (RowScope.() -> Unit) =
            { Text(stringResource(R.string.vpn_refused_settings)) }

private val subCancel: @Composable (RowScope.() -> Unit) =
            { Text(stringResource(R.string.sub_cancel)) }

private val vpnRefusedTitle: @Composable (() -> Unit) = { Text(stringResource(R.string.vpn_refused_title)) }

private val vpnRefusedText: @Composable (() -> Unit) =
                { Text(stringResource(R.string.vpn_refused_text)) }

private val subAdd: @Composable (RowScope.() -> Unit) =
            { Text(stringResource(R.string.sub_add)) }

private val profileCancel: @Composable (RowScope.() -> Unit) =
            { Text(stringResource(R.string.sub_cancel)) }

private val clipTitle: @Composable (() -> Unit) =
            { Text(stringResource(R.string.clip_title)) }

/**
 * The top-bar title is a 26 dp shield image, an 8 dp gap and the brand name. The image has a null
 * description, so accessibility services announce only the text.
 */
private val brandRow: @Composable (() -> Unit) =
                    {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Image(
                                painter = painterResource(R.drawable.orden_shield),
                                contentDescription = null,
                                modifier = Modifier.size(26.dp),
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(stringResource(R.string.brand_title))
                        }
                    }

/**
 * This icon is the only content of the drawer's IconButton, so unlike the decorative icons it
 * carries a content description.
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

private val privacyOk: @Composable (RowScope.() -> Unit) =
                    { Text(stringResource(R.string.route_help_ok)) }

/**
 * Both the routing onboarding dialog's confirm button and the routing button on the connection
 * card use this slot.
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
 * It has the same icon and text as noServerCheckConnection, but at 20 dp to match the routing
 * button beside it on the connection card.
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

/**
 * The three purchase slots appear in this order on the shaped-traffic card.
 */
private val shapedBuyWa: @Composable (RowScope.() -> Unit) =
                    { Text(stringResource(R.string.shaped_buy_wa)) }

private val shapedBuyChat: @Composable (RowScope.() -> Unit) =
                    { Text(stringResource(R.string.shaped_buy_chat)) }

private val shapedBuyBot: @Composable (RowScope.() -> Unit) =
                    { Text(stringResource(R.string.shaped_buy_bot)) }

private val homeExtend: @Composable (RowScope.() -> Unit) =
                        { Text(stringResource(R.string.home_extend)) }

/**
 * The 18 dp icons here and below fit the smaller buttons of the cabinet and the no-server card.
 */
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

private val noServerCheckConnection: @Composable (RowScope.() -> Unit) =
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

private val diagBackIcon: @Composable (() -> Unit) =
                    {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.diag_back),
                        )
                    }

/**
 * The home screen: connection, subscriptions, the access code and its cabinet, notices, and the
 * drawer that leads to the other screens, which it shows in its place.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(model: HomeViewModel) {
    // The context is used to start activities, show toasts, read strings and start the tunnel
    // service.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The State object is passed on, not its value, so callbacks built once here read the tunnel
    // state at the moment they run rather than at composition.
    val vpnState = TunnelController.state.collectAsState()
    // The value is saveable, so the open sub-screen survives configuration changes. SCREEN_HOME,
    // and any value outside the five sub-screen keys, falls through to the home content.
    var screen by rememberSaveable { mutableStateOf(SCREEN_HOME) }
    // This flag is set when the VPN consent activity returns anything other than RESULT_OK. Both
    // ways out of the refusal dialog clear it.
    var vpnRefused by remember { mutableStateOf(false) }
    val vpnPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // RESULT_OK starts TunnelVpnService directly. Every other result code, including a cancel
        // by back press, raises the refusal dialog instead.
        if (it.resultCode == Activity.RESULT_OK) TunnelVpnService.start(context) else vpnRefused = true
    }
    // Whatever the answer, the tunnel goes on to the VPN consent; only its notification depends on it.
    val notifPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        startWithConsent(context, vpnPermLauncher)
    }
    // This bundles the context, scope, live state and consent launcher into a no-argument callback
    // that sub-screens and cards can fire.
    val reconnectNow = { reconnect(context, scope, vpnState, vpnPermLauncher) }
    // It opens any URL, web or market:, with ACTION_VIEW. NEW_TASK allows the start from a plain
    // Context, and a missing handler ends in a short toast instead of an exception.
    val openUrl: (String) -> Unit = { url ->
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(context, R.string.err_open_browser, Toast.LENGTH_SHORT).show()
        }
    }

    // Clipboard text is looked at each time the app comes to the front.
    val lifecycleOwner = LocalLifecycleOwner.current
    // The effect is keyed on the lifecycle owner, so a new owner disposes the old registration and
    // adds the observer to the new lifecycle.
    DisposableEffect(lifecycleOwner) {
        // Only ON_RESUME acts. The read runs in the composition's coroutine scope, and a null
        // result offers nothing to the model.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) scope.launch {
                readClipboardText(context, model)?.let(model::onClipboard)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The effect must return a DisposableEffectResult. The owner and observer are handed to
        // LifecycleObserverDisposable as this effect's disposal result.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    // With autoconnect on, a start connects by itself.
    LaunchedEffect(Unit) {
        // This runs once when HomeScreen enters composition, because the key is Unit. Three things
        // must all hold: the stored autoConnect equals true (null or false skips), the tunnel is
        // Disconnected at that moment, and the stored config body is not blank. Each first()
        // suspends until its flow emits once.
        if (model.repo.autoConnect.first() == true && vpnState.value == VpnState.Disconnected &&
            model.repo.configBody.first().isNotBlank()
        ) startWithConsent(context, vpnPermLauncher)
    }

    // The settings button clears the flag before it opens the system VPN settings, so the dialog
    // is gone when the user comes back. If no settings activity exists, openSystemScreen swallows
    // the failure.
    if (vpnRefused) {
        AlertDialog(
            onDismissRequest = { vpnRefused = false },
            confirmButton = {
                TextButton(onClick = { vpnRefused = false; openSystemScreen(context, Settings.ACTION_VPN_SETTINGS) },
                    content = vpnRefusedSettings)
            },
            title = vpnRefusedTitle,
            text = vpnRefusedText,
        )
    }

    // Only one screen is composed at a time. A sub-screen replaces the home content entirely and
    // returns by setting screen back to SCREEN_HOME. Location-profile and country changes run in
    // the composition's scope with the same reconnect inputs as reconnectNow.
    when (screen) {
        SCREEN_SERVERS -> ServerListScreen(model, onBack = { screen = SCREEN_HOME }, onPicked = reconnectNow)
        // onApplied carries a Boolean, and only true reconnects. Settings changes (onChanged) and
        // server picks (onPicked) always reconnect.
        SCREEN_ROUTING -> AppRoutingScreen(model, onClose = { screen = SCREEN_HOME }, onApplied = { if (it) reconnectNow() })
        SCREEN_DIAGNOSTICS -> DiagnosticsScreen(model, onBack = { screen = SCREEN_HOME })
        SCREEN_SETTINGS -> SettingsScreen(model, onBack = { screen = SCREEN_HOME }, onChanged = reconnectNow)
        SCREEN_PROVIDERS -> ProvidersScreen(model, onBack = { screen = SCREEN_HOME })
        else -> HomeContent(model, vpnState, openUrl, reconnectNow, onScreen = { screen = it },
            onConnect = ConnectClickAction(context, notifPermLauncher, vpnState, vpnPermLauncher),
            onProfile = { p -> scope.launch { applyLocationProfileAndReconnect(model, p, context, scope, vpnState, vpnPermLauncher) } },
            onCountry = { c -> scope.launch { applySelectedCountryAndReconnect(model, c, context, scope, vpnState, vpnPermLauncher) } })
    }
}

/**
 * This collects the view-model flows the home page needs and composes, in order, the pending
 * dialogs, then the drawer, the top bar and the card column. It holds no tunnel logic of its own:
 * connecting, reconnecting, profile and country changes arrive as callbacks from HomeScreen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HomeContent(
    model: HomeViewModel,
    vpnState: State<VpnState>,
    openUrl: (String) -> Unit,
    reconnectNow: () -> Unit,
    onScreen: (String) -> Unit,
    onConnect: () -> Unit,
    onProfile: (String) -> Unit,
    onCountry: (String) -> Unit,
) {
    // drawerState.close() suspends while it animates. Each drawer item therefore launches it in
    // this scope and switches screen in the same click without waiting.
    val scope = rememberCoroutineScope()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val code by model.accessCode.collectAsState()
    val parked by model.parkedCode.collectAsState()
    val subs by model.subs.collectAsState()
    val activeId by model.activeSubId.collectAsState()
    val providers by model.providers.collectAsState()
    val clip by model.clipOffer.collectAsState()
    val update by model.update.collectAsState()
    val playUpdate by model.playUpdate.collectAsState()
    val refreshing by model.refreshing.collectAsState()
    // initial = true keeps the onboarding dialog hidden until the stored flag is actually read, so
    // it does not flash for users who have already seen it.
    val routingOnboarded by model.repo.routingOnboarded.collectAsState(initial = true)
    // This saveable toggle shows the code entry card even when subscriptions exist. Only the
    // drawer's code item sets it, and only to true.
    var codeOpen by rememberSaveable { mutableStateOf(false) }
    var privacy by remember { mutableStateOf(false) }
    // A held access code takes precedence over subscriptions: it blanks the active-subscription
    // marker, hides subscription notices and code entry, and shows the cabinet instead.
    val hasCode = code.isNotBlank()

    // A non-null offer is clipboard text found on resume. Confirming first dismisses the offer and
    // then adds the full text as a subscription, although the dialog shows only its first 80
    // characters.
    clip?.let { t ->
        AlertDialog(
            onDismissRequest = DismissClipAction(model),
            confirmButton = { TextButton(onClick = { model.dismissClip(); model.addSubscription(t) }, content = subAdd) },
            dismissButton = { TextButton(onClick = DismissClipAction(model), content = subCancel) },
            title = clipTitle,
            text = { Text(stringResource(R.string.clip_text, t.take(80))) },
        )
    }
    // Confirming clears the prompt through the model, then opens a market: URI for this build's
    // application id through openUrl. If no store app can handle it, the user gets a toast.
    if (playUpdate) {
        AlertDialog(
            onDismissRequest = DismissPlayUpdateAction(model),
            confirmButton = {
                TextButton(onClick = { model.dismissPlayUpdate(); openUrl("market://details?id=" + BuildConfig.APPLICATION_ID) },
                    content = playUpdateOpen)
            },
            dismissButton = { TextButton(onClick = DismissPlayUpdateAction(model), content = playUpdateLater) },
            text = { Text(stringResource(R.string.play_update_text)) },
        )
    }
    // The routing prompt is shown once, the first time there is something to route.
    if (!routingOnboarded && (hasCode || subs.isNotEmpty())) {
        // Every way out of the dialog (outside tap, confirm, OK) stores the onboarded flag.
        // Confirm also opens the routing screen at once, without waiting for that write. With no
        // code and no subscriptions the prompt never appears.
        AlertDialog(
            onDismissRequest = { scope.launch { model.repo.setRoutingOnboarded() } },
            confirmButton = {
                TextButton(onClick = { scope.launch { model.repo.setRoutingOnboarded() }; onScreen(SCREEN_ROUTING) },
                    content = homeAppRoutingButton)
            },
            dismissButton = { TextButton(onClick = { scope.launch { model.repo.setRoutingOnboarded() } }, content = routeHelpOk) },
            title = { Text(stringResource(R.string.route_help_intro)) },
            text = { Text(stringResource(R.string.home_banks_direct)) },
        )
    }
    // The dialog shows two license strings separated by a blank line. Dismissing it and OK only
    // clear the local flag.
    if (privacy) {
        AlertDialog(
            onDismissRequest = { privacy = false },
            confirmButton = { TextButton(onClick = { privacy = false }, content = privacyOk) },
            title = { Text(stringResource(R.string.menu_privacy)) },
            text = { Text(stringResource(R.string.eula_b2c) + "\n\n" + stringResource(R.string.eula_restricted)) },
        )
    }

    // hasAccess is true with either a code or at least one subscription. The code item is offered
    // only while no code is held, and the providers item only when the providers list is
    // non-empty.
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            VlessaDrawer(
                hasAccess = hasCode || subs.isNotEmpty(),
                showCode = !hasCode,
                showProviders = providers.isNotEmpty(),
                onApps = { scope.launch { drawerState.close() }; onScreen(SCREEN_ROUTING) },
                onDiagnostics = { scope.launch { drawerState.close() }; onScreen(SCREEN_DIAGNOSTICS) },
                onCode = { scope.launch { drawerState.close() }; codeOpen = true },
                onProviders = { scope.launch { drawerState.close() }; onScreen(SCREEN_PROVIDERS) },
                onSettings = { scope.launch { drawerState.close() }; onScreen(SCREEN_SETTINGS) },
                onPrivacy = { scope.launch { drawerState.close() }; privacy = true },
            )
        },
    ) {
        // The top-bar refresh is disabled while refreshing is true, and the same flag shows the
        // status line at the top of the column. In the body, scaffold insets apply first, then
        // scrolling, then the 16 dp inner padding, so the margin scrolls with the content.
        Scaffold(topBar = {
            TopAppBar(
                title = brandRow,
                navigationIcon = { IconButton(onClick = { scope.launch { openDrawer(drawerState) } }, content = menuIcon) },
                actions = {
                    IconButton(onClick = RefreshAction(model), enabled = !refreshing) {
                        Icon(Icons.Filled.Refresh, contentDescription = stringResource(R.string.sub_refresh))
                    }
                },
            )
        }) { padding ->
            Column(
                Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                if (refreshing) Text(stringResource(R.string.home_refreshing), style = MaterialTheme.typography.bodySmall)
                // This card shows only while the model holds an update. Update opens its url, and
                // Later dismisses it through the model.
                update?.let { v ->
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(16.dp)) {
                            Text(stringResource(R.string.home_update_available, v.name))
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                TextButton(onClick = { openUrl(v.url) }, content = homeUpdate)
                                TextButton(onClick = DismissUpdateAction(model), content = homeLater)
                            }
                        }
                    }
                }
                // The connection card always renders, above every account-related card.
                ConnectionCard(model, vpnState.value, onConnect, reconnectNow, onScreen, onProfile)
                // This is null when no subscription's id equals activeId.
                val active = subs.firstOrNull { it.id == activeId }
                // Notices from the active subscription's metadata appear only when no code is
                // held, and without links. The cabinet shows its own provider notices with
                // withLinks = true.
                if (!hasCode) active?.meta?.let { ProviderNotices(it, it.expireEpoch, withLinks = false, onOpenUrl = openUrl) }
                // While a code is held, activeId is blanked so the list does not mark a
                // subscription. busy is true during subscription work or code activation.
                SubscriptionCard(
                    subs = subs,
                    activeId = if (hasCode) "" else activeId,
                    busy = model.subBusy.collectAsState().value || model.activating.collectAsState().value,
                    error = model.subError.collectAsState().value,
                    codeRow = when {
                        // The code row shows the held code (flag true, no-op action). Otherwise it
                        // shows a parked code, whose action reuses it and then reconnects through
                        // reconnectNow. Otherwise there is no row.
                        hasCode -> CodeRow(code, true) {}
                        parked.isNotBlank() -> CodeRow(parked, false) { model.useParked(reconnectNow) }
                        else -> null
                    },
                    onAdd = model::addSubscription,
                    onActivate = { id -> model.activateSubscription(id, reconnectNow) },
                    onRefresh = RefreshAction(model),
                    onRemove = model::removeSubscription,
                    onOpenUrl = openUrl,
                    onClearError = ClearErrorAction(model),
                )
                // At most one of these cards appears. The cabinet shows when a code is held;
                // otherwise code entry shows when there are no subscriptions or the drawer asked
                // for it.
                if (hasCode) CabinetCard(model, code, openUrl, onCountry)
                else if (subs.isEmpty() || codeOpen) CodeEntryCard(model, openUrl)
            }
        }
    }
}

/** Status, the connect button, the server and location rows, or the no-server card. */
@Composable
private fun ConnectionCard(
    model: HomeViewModel,
    state: VpnState,
    onConnect: () -> Unit,
    reconnectNow: () -> Unit,
    onScreen: (String) -> Unit,
    onProfile: (String) -> Unit,
) {
    // An empty pick means automatic server choice, and the server button then shows the
    // auto-fastest label.
    val pick by model.pick.collectAsState()
    // The initial empty value matches none of the LOCATIONS keys. Until the stored profile
    // arrives, no radio is selected and the location button shows the generic auto label.
    val profile by model.repo.locationProfile.collectAsState(initial = "")
    var chooseProfile by remember { mutableStateOf(false) }
    // The dialog has an empty confirm slot. Tapping a row or its radio closes it and passes that
    // profile's key to onProfile.
    if (chooseProfile) {
        AlertDialog(
            onDismissRequest = { chooseProfile = false },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { chooseProfile = false }, content = profileCancel) },
            title = { Text(stringResource(R.string.home_location)) },
            text = {
                Column {
                    // Each Triple destructures into the profile key, its label resource and its
                    // description resource.
                    LOCATIONS.forEach { (p, label, desc) ->
                        Row(Modifier.fillMaxWidth().clickable { chooseProfile = false; onProfile(p) }.padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(selected = profile == p, onClick = { chooseProfile = false; onProfile(p) })
                            Column {
                                Text(stringResource(label))
                                Text(stringResource(desc), style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            },
        )
    }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(stringResource(R.string.home_section_connection), style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            // Connecting and Verifying share one text. This when has no else branch, so it is
            // exhaustive over VpnState, and adding a state fails to compile here until it gets a
            // string. Only Connected gets the fixed color; every other state uses onSurface.
            Text(
                stringResource(when (state) {
                    VpnState.Connected -> R.string.status_protected
                    VpnState.Connecting, VpnState.Verifying -> R.string.status_connecting
                    VpnState.NoServer -> R.string.status_no_server_retrying
                    VpnState.Disconnected -> R.string.status_unprotected
                }),
                style = MaterialTheme.typography.headlineSmall,
                color = if (state == VpnState.Connected) Color(0xFF2E7D32) else MaterialTheme.colorScheme.onSurface,
            )
            Spacer(Modifier.height(12.dp))
            // In NoServer, a card replaces the connect button. Its first button retries through
            // reconnectNow, the outlined one opens diagnostics, and the stop button calls the same
            // onConnect as the normal button.
            if (state == VpnState.NoServer) {
                Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
                    Column(Modifier.padding(14.dp)) {
                        Text(stringResource(R.string.home_no_server_title), style = MaterialTheme.typography.titleSmall)
                        Text(stringResource(R.string.home_no_server_text), style = MaterialTheme.typography.bodySmall)
                        Button(onClick = reconnectNow, Modifier.fillMaxWidth(), content = homeTryNowButton)
                        OutlinedButton(onClick = { onScreen(SCREEN_DIAGNOSTICS) }, Modifier.fillMaxWidth(),
                            content = noServerCheckConnection)
                        TextButton(onClick = onConnect, Modifier.fillMaxWidth(), content = homeStopVpn)
                    }
                }
            } else {
                // The label reads connect only in Disconnected. Connecting, Verifying and
                // Connected all show disconnect, and every state calls the same onConnect.
                Button(onClick = onConnect, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(if (state == VpnState.Disconnected) R.string.home_connect else R.string.home_disconnect))
                }
            }
            Spacer(Modifier.height(8.dp))
            OutlinedButton(onClick = { onScreen(SCREEN_SERVERS) }, Modifier.fillMaxWidth()) {
                // The server label is followed by the picked server name, or by the auto-fastest
                // text when the pick is empty.
                Text(stringResource(R.string.home_server_label) + ": " + pick.ifEmpty { stringResource(R.string.home_auto_fastest) })
            }
            OutlinedButton(onClick = { chooseProfile = true }, Modifier.fillMaxWidth()) {
                // If the stored profile is not one of the LOCATIONS keys, the lookup yields null
                // and the generic auto label is shown.
                Text(stringResource(R.string.home_location) + ": " +
                    stringResource(LOCATIONS.firstOrNull { it.first == profile }?.second ?: R.string.home_auto))
            }
            OutlinedButton(onClick = { onScreen(SCREEN_ROUTING) }, Modifier.fillMaxWidth(), content = homeAppRoutingButton)
            OutlinedButton(onClick = { onScreen(SCREEN_DIAGNOSTICS) }, Modifier.fillMaxWidth(), content = homeCheckConnectionOutlined)
        }
    }
}

/** The code entry: type a code and activate it; Down/Up move between the field and the buttons. */
@Composable
private fun CodeEntryCard(model: HomeViewModel, openUrl: (String) -> Unit) {
    val draft by model.codeDraft.collectAsState()
    val activating by model.activating.collectAsState()
    val error by model.error.collectAsState()
    // One handler is built per composition from the current focus manager and attached to the
    // field and all three buttons through onPreviewKeyEvent. Preview means it sees Down and Up
    // before the focused control can consume them.
    val keys = CodeEntryKeyHandler(LocalFocusManager.current)
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(stringResource(R.string.home_activation), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.home_enter_code_hint), style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center)
            Spacer(Modifier.height(12.dp))
            // Each keystroke goes straight to the model's draft through CodeDraftSetter. The field
            // shows as an error only while the model holds an error message.
            OutlinedTextField(
                value = draft,
                onValueChange = CodeDraftSetter(model),
                modifier = Modifier.fillMaxWidth().onPreviewKeyEvent(keys),
                label = homeAccessCode,
                placeholder = codePlaceholder,
                singleLine = true,
                isError = error != null,
            )
            error?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center)
            }
            Spacer(Modifier.height(8.dp))
            // Activation is disabled while a request is running or while the draft is empty or
            // whitespace, and the label switches to the activating text meanwhile.
            Button(onClick = { RedeemCodeAction(model)(draft) }, Modifier.fillMaxWidth().onPreviewKeyEvent(keys),
                enabled = !activating && draft.isNotBlank()) {
                Text(stringResource(if (activating) R.string.home_activating else R.string.home_activate))
            }
            // This opens TunnelConfig.botCodeUrl through openUrl, so a missing browser ends in the
            // same toast.
            TextButton(onClick = { openUrl(TunnelConfig.botCodeUrl) }, Modifier.onPreviewKeyEvent(keys), content = homeGetCodeBot)
            Text(stringResource(R.string.home_free_code_hint), style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center)
        }
    }
}

/** What the held code gives: plan, traffic, term, notices, country, invite and the account actions. */
@Composable
private fun CabinetCard(model: HomeViewModel, code: String, openUrl: (String) -> Unit, onCountry: (String) -> Unit) {
    // This shows the held code's account: optional notice, provider notices, shaped-traffic offer,
    // then a card with plan, masked code, traffic, term, referrals, country chips and account
    // actions.
    val context = LocalContext.current
    val cab by model.cabinet.collectAsState()
    val dismissed by model.noticeDismissed.collectAsState()
    // "auto" is both the initial value and the chip that means no country preference.
    val country by model.repo.selectedCountry.collectAsState(initial = "auto")
    var invite by remember { mutableStateOf(false) }
    // Nothing in this card renders until the cabinet has loaded, because the composable returns
    // early on null.
    val c = cab ?: return
    // The referral link is the bot URL with a start parameter of "ref_" followed by the cabinet's
    // ref.
    val inviteLink = TunnelConfig.botUrl + "?start=ref_" + c.ref
    // Sharing wraps the link in a localized text, sends it as text/plain through the system
    // chooser, and adds NEW_TASK so it can start from this context.
    if (invite) {
        AlertDialog(
            onDismissRequest = { invite = false },
            confirmButton = {
                TextButton(onClick = {
                    invite = false
                    context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, context.getString(R.string.invite_share_text, inviteLink)), null)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }, content = inviteShareLink)
            },
            dismissButton = { TextButton(onClick = { invite = false }, content = homeClose) },
            title = homeInviteFriend,
            text = { Text(inviteLink) },
        )
    }
    // The notice shows unless its id equals the stored dismissed id. Hide records that id through
    // the model, and the open button appears only when the notice has a url.
    c.notice?.takeIf { it.id != dismissed }?.let { n ->
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp)) {
                Text(n.text)
                Row {
                    n.url?.let { url -> TextButton(onClick = { openUrl(url) }) { Text(stringResource(R.string.provider_open)) } }
                    TextButton(onClick = { model.dismissNotice(n.id) }, content = noticeHide)
                }
            }
        }
    }
    // Provider notices are shown with links here and use the cabinet's expiry, not a
    // subscription's.
    c.provider?.let { ProviderNotices(it, c.expireEpoch, withLinks = true, onOpenUrl = openUrl) }
    // The shaped-traffic text is filled with the month, shape limit, top-up size and price. The
    // first purchase link pre-fills a wa.me message with the user's uid and top-up size; the other
    // two open the bot URLs.
    if (c.shaped) {
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp)) {
                Text(stringResource(R.string.shaped_title), style = MaterialTheme.typography.titleSmall)
                Text(stringResource(R.string.shaped_text, c.shapedMonth, c.shapeGb, c.topupGb, c.topupPrice))
                TextButton(onClick = { openUrl(waUrl(context.getString(R.string.whatsapp_topup_text, c.uid, c.topupGb))) },
                    content = shapedBuyWa)
                TextButton(onClick = { openUrl(TunnelConfig.botUrl) }, content = shapedBuyChat)
                TextButton(onClick = { openUrl(TunnelConfig.botCodeUrl) }, content = shapedBuyBot)
            }
        }
    }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp).fillMaxWidth()) {
            Text(stringResource(R.string.home_section_cabinet), style = MaterialTheme.typography.titleMedium)
            c.plan?.let { Text(stringResource(R.string.home_plan, it)) }
            // Only the last five characters of the code follow a fixed mask. A code shorter than
            // five characters is shown whole after the mask.
            Text(stringResource(R.string.home_your_code, "•••••-" + code.takeLast(5)))
            // A positive totalBytes shows used of total. Zero or less counts as unlimited and
            // shows only the used amount, and both sizes are formatted for the device locale.
            Text(
                if (c.totalBytes > 0) stringResource(R.string.home_traffic,
                    Formatter.formatShortFileSize(context, c.usedBytes), Formatter.formatShortFileSize(context, c.totalBytes))
                else stringResource(R.string.home_traffic_unlimited, Formatter.formatShortFileSize(context, c.usedBytes))
            )
            Text(accessLine(context, c.expireEpoch))
            // The referral line appears only when at least one friend has been invited.
            if (c.refCount > 0) Text(stringResource(R.string.home_invited) + " " + stringResource(R.string.home_invited_value, c.refCount))
            // Chips come from the cabinet's servers, with blanks dropped and duplicates removed in
            // first-seen order. For example, countries de, nl, de and blank give the chips auto,
            // DE and NL.
            val countries = c.servers.map { it.country }.filter { it.isNotBlank() }.distinct()
            if (countries.isNotEmpty()) {
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    (listOf("auto") + countries).forEach { k ->
                        FilterChip(selected = country == k, onClick = { onCountry(k) },
                            label = { Text(if (k == "auto") stringResource(R.string.home_auto) else k.uppercase()) })
                    }
                }
                // A stored country that no current server offers matches no chip, so a line
                // explains that it is unavailable.
                if (country != "auto" && country !in countries) Text(stringResource(R.string.home_country_unavailable))
            }
            Button(onClick = { openUrl(TunnelConfig.botUrl) }, Modifier.fillMaxWidth(), content = homeExtend)
            // The payment message pre-fills the user's uid and is percent-encoded by waUrl.
            OutlinedButton(onClick = { openUrl(waUrl(context.getString(R.string.whatsapp_pay_text, c.uid))) },
                Modifier.fillMaxWidth(), content = homePayWhatsappButton)
            OutlinedButton(onClick = { invite = true }, Modifier.fillMaxWidth(), content = homeInviteFriendButton)
            TextButton(onClick = SignOutAction(model), content = homeChangeCode)
            TextButton(onClick = SignOutAction(model), content = homeSignOut)
        }
    }
}

/** "Active: N days left", "less than a day", "forever" or "expired", from the term's epoch seconds. */
private fun accessLine(context: Context, expireEpoch: Long): String {
    // A term of zero or less means no expiry. Otherwise left is the remaining seconds, and integer
    // division rounds down: 200000 s gives 200000 / 86400 = 2 days, 3600 s gives the
    // less-than-a-day text, and 0 or less reads as expired.
    if (expireEpoch <= 0) return context.getString(R.string.access_active_forever)
    // The remaining time is measured against the device clock in whole seconds, so changing the
    // clock shifts the result.
    val left = expireEpoch - System.currentTimeMillis() / 1000
    return when {
        left <= 0 -> context.getString(R.string.access_expired)
        left < 86_400 -> context.getString(R.string.access_active_lt_day)
        else -> context.getString(R.string.access_active_days, (left / 86_400).toInt())
    }
}

/**
 * Uri.encode percent-escapes the message, so spaces, newlines and non-ASCII text stay intact in
 * the query parameter.
 */
private fun waUrl(text: String) = "https://wa.me/?text=" + Uri.encode(text)

private fun openSystemScreen(context: Context, action: String) {
    // Any failure to start the activity, including a missing handler, is caught and ignored, so
    // the button simply does nothing.
    runCatching { context.startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

/**
 * The screen keys live in the saveable state of HomeScreen, so they are stored as plain strings
 * across configuration changes.
 */
private const val SCREEN_HOME = "home"
private const val SCREEN_SERVERS = "servers"
private const val SCREEN_ROUTING = "routing"
private const val SCREEN_DIAGNOSTICS = "diagnostics"
private const val SCREEN_SETTINGS = "settings"
private const val SCREEN_PROVIDERS = "providers"

/** The location profiles with their label and description. */
internal val LOCATIONS = listOf(
    Triple("ru", R.string.home_loc_ru, R.string.home_loc_ru_desc),
    Triple("cn", R.string.home_loc_cn, R.string.home_loc_cn_desc),
    Triple("other", R.string.home_loc_other, R.string.home_loc_other_desc),
)
