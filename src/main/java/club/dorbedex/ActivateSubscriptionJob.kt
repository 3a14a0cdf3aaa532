package club.dorbedex

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Activates the subscription on the IO dispatcher, then calls onDone.
suspend fun HomeViewModel.activateSubscriptionJob(id: String, onDone: () -> Unit) {
    withContext(Dispatchers.IO) {
        activateSubscriptionBody(id)
    }
    // Skipped if activation throws; otherwise runs back on the caller's dispatcher.
    onDone()
}
