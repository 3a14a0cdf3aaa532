package club.dorbedex.vpn

import club.dorbedex.data.SettingsRepository

// Stores the ARB pin flag from freshly redeemed credentials.
internal suspend fun saveArbPin(repo: SettingsRepository, fresh: AccountClient.Redeemed) {
    // Overwrites any earlier stored flag with the value from these credentials.
    repo.setArbPin(fresh.arbPin)
}
