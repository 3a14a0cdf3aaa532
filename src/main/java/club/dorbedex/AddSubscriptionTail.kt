package club.dorbedex

import kotlinx.coroutines.Job

/** Waits for the add job, then moves any pending error over to the subscription error. */
suspend fun HomeViewModel.addSubscriptionTail(job: Job?) {
    // Join first so errors set by the job get moved; null skips waiting.
    job?.join()
    _error.value?.let { _subError.value = it; _error.value = null }
}
