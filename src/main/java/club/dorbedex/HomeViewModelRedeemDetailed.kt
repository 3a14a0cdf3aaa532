package club.dorbedex

import club.dorbedex.vpn.AccountClient

/** Redeem кода с передачей оператора сотовой сети; возвращает подробный результат. */
fun HomeViewModel.redeemDetailed(code: String): AccountClient.RedeemResult =
    AccountClient.redeemDetailed(code, cellOperator())
