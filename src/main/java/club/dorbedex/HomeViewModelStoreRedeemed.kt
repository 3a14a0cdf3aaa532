package club.dorbedex

import club.dorbedex.vpn.AccountClient

/** Сохранение ответа redeem: код, конфиг и кабинет. */
suspend fun HomeViewModel.storeRedeemed(code: String, res: AccountClient.Redeemed) {
    // The redeemed code is stored together with its config and cabinet info.
    repo.setAccessAndCabinet(code, res.config, res.info)
}
