package club.dorbedex.vpn

import club.dorbedex.data.SettingsRepository
import kotlinx.coroutines.flow.first

/** Suspending read of the stored config body. */
suspend fun loadConfigBody(settings: SettingsRepository): String =
    settings.configBody.first()
