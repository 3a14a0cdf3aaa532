package club.dorbedex

import club.dorbedex.vpn.AccountClient

/** Повторный redeem сохранённого кода при обновлении; возвращает подробный результат. */
fun HomeViewModel.refreshDetailed(code: String): AccountClient.RedeemResult =
    AccountClient.redeemDetailed(code, cellOperator())
