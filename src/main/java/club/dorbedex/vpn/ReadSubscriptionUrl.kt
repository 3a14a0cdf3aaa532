package club.dorbedex.vpn

import club.dorbedex.data.SettingsRepository
import kotlinx.coroutines.flow.first

// One-shot read of the stored subscription URL.
internal suspend fun SettingsRepository.readSubscriptionUrl(): String = subscriptionUrl.first()
