package club.dorbedex.vpn

import club.dorbedex.data.SettingsRepository

// Persists the lead carried on a redeem response to the local settings store.
internal suspend fun syncLead(repository: SettingsRepository, redeemed: AccountClient.Redeemed) {
    // The lead is written on every call, without comparing to storage.
    repository.setLead(redeemed.lead)
}
