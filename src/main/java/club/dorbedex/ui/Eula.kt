/*
 * Decides what the app shows first and draws the agreement screen. AppRoot reads the view model's
 * EULA flag as Compose state, so each new value recomposes it and swaps the visible screen. While
 * the flag is unset nothing is drawn, and while it is false EulaScreen is shown with the model's
 * acceptEula as its button action. Once the flag is true, HomeScreen takes over.
 */
package club.dorbedex.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import club.dorbedex.HomeViewModel
import club.dorbedex.R

/** Gates the whole app: shows the enduser EULA until accepted, then [HomeScreen]. */
@Composable
fun AppRoot(model: HomeViewModel = viewModel()) {
    // With no initial value given, collectAsState starts from the flow's current value, so the
    // first frame already reflects the flag, and later values trigger recomposition through the
    // delegate.
    val accepted by model.eulaAccepted.collectAsState()
    when (accepted) {
        null  -> Box(Modifier.fillMaxSize())          // acceptance state not known yet
        // The bound reference only calls back into the model; this screen leaves only when
        // eulaAccepted itself turns true.
        false -> EulaScreen(model::acceptEula)
        true  -> HomeScreen(model)
    }
}

/** The enduser agreement screen; [onAccept] is called when the user accepts. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun EulaScreen(onAccept: () -> Unit) {
    // The Scaffold padding is applied before verticalScroll, so the scrolling area starts below
    // the top bar; the 24 dp padding comes after it and scrolls with the text.
    Scaffold(topBar = {
        TopAppBar(title = { Text(stringResource(R.string.eula_title)) })
    }) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding)
                .verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Spacer(Modifier.height(8.dp))
            // A null content description lets accessibility services treat the shield as
            // decorative.
            Image(painterResource(R.drawable.orden_shield), null,
                Modifier.size(96.dp).align(Alignment.CenterHorizontally))
            Spacer(Modifier.height(20.dp))
            Text(stringResource(R.string.eula_title),
                style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(16.dp))
            Text(stringResource(R.string.eula_b2c), style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(12.dp))
            Text(stringResource(R.string.eula_restricted),
                style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(20.dp))
            Text(stringResource(R.string.eula_consent),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(28.dp))
            // Each tap calls onAccept again until AppRoot recomposes away from this screen.
            Button(onClick = onAccept, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.eula_accept))
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}
