/*
 * Suspends until the access code flow emits, then returns that first value.
 */
package club.dorbedex.vpn

import club.dorbedex.data.SettingsRepository
import kotlinx.coroutines.flow.first

internal suspend fun SettingsRepository.readAccessCodeOnce(): String =
    accessCode.first()
