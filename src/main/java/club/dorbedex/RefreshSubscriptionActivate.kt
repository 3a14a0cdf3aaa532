/*
 * Activates the subscription with the given id through the repository.
 */
package club.dorbedex

internal suspend fun refreshSubscriptionActivate(model: HomeViewModel, id: String) {
    model.repo.activateSub(id)
}
