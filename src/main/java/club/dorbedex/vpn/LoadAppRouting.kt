package club.dorbedex.vpn

import club.dorbedex.data.AppRouting
import club.dorbedex.data.SettingsRepository
import kotlinx.coroutines.flow.first

/** Suspending read of the stored per-app routing. */
suspend fun loadAppRouting(settings: SettingsRepository): AppRouting =
    settings.appRouting.first()
