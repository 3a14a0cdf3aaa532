package club.dorbedex.vpn

import club.dorbedex.data.SettingsRepository

// Stores the access code together with the config from the redeem response.
internal suspend fun SettingsRepository.saveAccess(
    code: String,
    redeemed: AccountClient.Redeemed,
) {
    // Only the config is taken from the response; other fields are not stored.
    setAccess(code, redeemed.config)
}
