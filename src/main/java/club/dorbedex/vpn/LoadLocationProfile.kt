package club.dorbedex.vpn

import club.dorbedex.data.SettingsRepository
import kotlinx.coroutines.flow.first

/** Suspending read of the stored location profile. */
suspend fun loadLocationProfile(settings: SettingsRepository): String =
    settings.locationProfile.first()
