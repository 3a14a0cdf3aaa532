package club.dorbedex.vpn

import club.dorbedex.data.SettingsRepository
import kotlinx.coroutines.flow.first

/** Suspending read of the chosen country. */
suspend fun loadCountry(settings: SettingsRepository): String =
    settings.selectedCountry.first()
