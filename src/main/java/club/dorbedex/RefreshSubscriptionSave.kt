/*
 * Saves the updated entry to the repository, second argument false.
 */
package club.dorbedex

import club.dorbedex.data.VlessaSubs

internal suspend fun refreshSubscriptionSave(model: HomeViewModel, upd: VlessaSubs.Entry) {
    model.repo.saveSub(upd, false)
}
