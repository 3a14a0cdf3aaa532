package club.dorbedex.data

import club.dorbedex.vpn.SubscriptionMeta

/** The account's cabinet as the account server reports it; byte counts and epoch seconds. */
data class CabinetInfo(
    val plan: String?,
    val usedBytes: Long,
    val totalBytes: Long,
    val expireEpoch: Long,
    val ref: String = "",
    val refCount: Int = 0,
    val refDays: Int = 0,
    val uid: String = "",
    val servers: List<ServerOption> = emptyList(),
    val shaped: Boolean = false,
    val shapedMonth: String = "",
    val shapeGb: Int = 0,
    val topupGb: Int = 0,
    val topupPrice: String = "",
    val provider: SubscriptionMeta? = null,
    val notice: AppNotice? = null,
)
