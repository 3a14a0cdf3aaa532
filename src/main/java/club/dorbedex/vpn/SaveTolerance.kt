package club.dorbedex.vpn

import club.dorbedex.data.SettingsRepository

// Stores the urltest tolerance from freshly redeemed credentials.
internal suspend fun saveTolerance(repo: SettingsRepository, fresh: AccountClient.Redeemed) {
    // Replaces any earlier stored tolerance with the one just redeemed.
    repo.setUrltestTolerance(fresh.tolerance)
}
