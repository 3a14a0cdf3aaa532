package club.dorbedex

/** Удалить подписку. */
private suspend fun removeSubscriptionDelete(model: HomeViewModel, id: String) {
    // Suspends until the repository finishes with this id.
    model.repo.deleteSub(id)
}
