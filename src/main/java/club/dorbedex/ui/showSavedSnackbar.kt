package club.dorbedex.ui

import androidx.compose.material3.SnackbarHostState

/** HomeScreen: confirmación de guardado con snackbar. */
suspend fun showSavedSnackbar(snackbarHostState: SnackbarHostState, saved: String) {
    // Suspends until the snackbar is dismissed or times out.
    snackbarHostState.showSnackbar(saved)
}
