package club.dorbedex.ui

import androidx.compose.material3.DrawerState

/** HomeScreen: abre el cajón lateral. */
suspend fun openDrawer(drawerState: DrawerState) {
    // Suspends until the open animation ends or is interrupted.
    drawerState.open()
}
