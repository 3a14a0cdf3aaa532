/*
 * Deletes the subscription with the given id through the repository.
 */
package club.dorbedex

/** Удалить подписку. */
internal suspend fun removeSubscriptionDelete(model: HomeViewModel, id: String) {
    model.repo.deleteSub(id)
}
