package club.dorbedex.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import club.dorbedex.HomeViewModel

// PLACEHOLDER
@Composable
fun DiagnosticsScreen(vm: HomeViewModel, onBack: () -> Unit) { Text("diag") }
