package club.dorbedex

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Activates subscription [id] on [Dispatchers.IO], then invokes [onDone]. */
suspend fun switchToSub(
    model: HomeViewModel,
    id: String,
    onDone: () -> Unit,
) {
    withContext(Dispatchers.IO) { model.repo.switchToSub(id) }
    // Resumes on the caller's context; skipped if the switch throws.
    onDone()
}
