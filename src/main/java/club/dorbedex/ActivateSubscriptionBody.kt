package club.dorbedex

// Activates the subscription with the given id through the repository.
suspend fun HomeViewModel.activateSubscriptionBody(id: String) {
    // Runs on the caller's dispatcher; activateSubscriptionJob moves it onto IO.
    repo.activateSub(id)
}
