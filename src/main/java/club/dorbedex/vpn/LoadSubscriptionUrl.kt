package club.dorbedex.vpn

import club.dorbedex.data.SettingsRepository
import kotlinx.coroutines.flow.first

/** Suspending read of the stored subscription URL. */
suspend fun loadSubscriptionUrl(settings: SettingsRepository): String =
    settings.subscriptionUrl.first()
