package club.dorbedex.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import club.dorbedex.HomeViewModel

// PLACEHOLDER
@Composable
fun SettingsScreen(vm: HomeViewModel, onBack: () -> Unit, onChanged: () -> Unit) { Text("settings") }
