/*
 * Shows the providers list on its own screen. It reads the list and the contact from two
 * view-model flows as Compose state, asks the view model to refresh them each time the screen
 * enters composition, and passes both to ProvidersCard. Link taps from the card are opened with an
 * ACTION_VIEW intent.
 */
package club.dorbedex.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import club.dorbedex.HomeViewModel
import club.dorbedex.R

/** The providers feed on a screen of its own, fetched again on each opening. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProvidersScreen(vm: HomeViewModel, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    // Collected as state, so the list redraws whenever the refresh publishes new items.
    val items by vm.providers.collectAsState()
    val contact by vm.providersContact.collectAsState()
    // A Unit key runs the refresh once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.refreshProviders() }
    Scaffold(topBar = {
        TopAppBar(
            title = { Text(stringResource(R.string.providers_title)) },
            navigationIcon = { IconButton(onClick = onBack, content = backIcon) },
        )
    }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp)) {
            // Web links and the mailto: contact both go to whatever app handles them.
            ProvidersCard(items = items, adsContact = contact, showTitle = false) { url ->
                try {
                    // Uri.parse does not validate, so a malformed url fails only here, when no app
                    // can take the intent.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (_: ActivityNotFoundException) {
                    // With no app to handle the link, a short toast is shown instead of crashing.
                    Toast.makeText(context, R.string.err_open_browser, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
