package club.dorbedex

import club.dorbedex.vpn.AccountClient

/** Redeem кода с передачей оператора сотовой сети; возвращает подробный результат. */
fun HomeViewModel.redeemDetailed(c: String): AccountClient.RedeemResult =
    AccountClient.redeemDetailed(c, cellOperator())
