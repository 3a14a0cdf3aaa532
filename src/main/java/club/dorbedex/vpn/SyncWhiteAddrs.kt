package club.dorbedex.vpn

import club.dorbedex.data.SettingsRepository

// Persists the allowlist carried on a redeem response.
internal suspend fun syncWhiteAddrs(repository: SettingsRepository, redeemed: AccountClient.Redeemed) {
    // Written on every redeem, with no comparison against the stored value.
    repository.setWhiteAddrs(redeemed.white)
}
