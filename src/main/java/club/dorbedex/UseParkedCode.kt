package club.dorbedex

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first

/** Waits for [job] (if any) to finish, then checks the stored access code:
 *  when one is present, [onDone] is invoked; otherwise the current error of
 *  [model] is moved from `_error` to `_subError`. */
suspend fun useParkedCode(
    job: Job?,
    model: HomeViewModel,
    onDone: () -> Unit,
) {
    // Joining first means the read below happens after the job ends; a null job doesn't wait.
    job?.join()
    // first() reads only the current value, not later changes.
    val stored = model.repo.accessCode.first()
    if (stored.isNotBlank()) {
        onDone()
    } else {
        // No code stored: surface the pending error as a subscription error.
        model._error.value?.let { model._subError.value = it; model._error.value = null }
    }
}
