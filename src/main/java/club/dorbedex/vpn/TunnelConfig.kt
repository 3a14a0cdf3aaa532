/*
 * Holds fixed settings: a bootstrap public key, lookup domain and age limit, a list of API base
 * URLs, and bot links.
 */
package club.dorbedex.vpn

object TunnelConfig {

    /**
     * The Base64 key text is split over two literals that are joined at compile time.
     */
    const val bootstrapPubKeyB64: String =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAECMbnAhTLN0sl5awYjapdXxKLrrQt" +
        "7tIjrPYsD0tLVf7C5d04yOkjk4QScWuohxGbahAPbtV2dDj/Oey+rBHZAg=="

    const val bootstrapDomain: String = "_ob.bootstrap-host.example"

    const val bootstrapMaxAgeDays: Long = 90

    val apiHosts: List<String> = listOf(
        "https://cdn2.mirror-a.example",
        "https://mirror-b.example",
        "https://mirror-c.example",
        "https://mirror-d.example",
        "https://cfg.mirror-e.example",
    )

    const val botUrl: String = "https://t.me/SampleVpnBot"

    const val botCodeUrl: String = "https://t.me/SampleVpnBot?start=src_app"

    const val testNodeLink: String = ""
}
