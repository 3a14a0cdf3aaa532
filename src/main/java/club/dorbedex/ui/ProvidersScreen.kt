package club.dorbedex.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import club.dorbedex.HomeViewModel

// PLACEHOLDER
@Composable
fun ProvidersScreen(vm: HomeViewModel, onBack: () -> Unit) { Text("providers") }
