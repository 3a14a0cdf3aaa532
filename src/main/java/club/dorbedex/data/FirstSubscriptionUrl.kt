package club.dorbedex.data

import kotlinx.coroutines.flow.first

/** Current stored subscription URL. */
internal suspend fun SettingsRepository.firstSubscriptionUrl(): String =
    subscriptionUrl.first()
