/*
 * Saves the tag on Dispatchers.IO, then runs onDone in the caller's context.
 */
package club.dorbedex

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun setVlessaPickAndNotify(model: HomeViewModel, tag: String, onDone: () -> Unit) {
    withContext(Dispatchers.IO) { model.repo.setVlessaPick(tag) }
    onDone()
}
