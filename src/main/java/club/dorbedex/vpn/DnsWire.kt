package club.dorbedex.vpn

import java.io.ByteArrayOutputStream

/**
 * Pure DNS-over-UDP wire helpers: encodes a TXT query and decodes the TXT answer of a response.
 * There is no Android dependency here.
 */
object DnsWire {
    private const val TYPE_TXT = 16
    private const val CLASS_IN = 1

    /** Encode a minimal recursion-desired DNS query for [name]/TXT into a UDP payload. */
    fun txtQuery(name: String, id: Int): ByteArray {
        val out = ByteArrayOutputStream()
        fun u16(v: Int) { out.write((v shr 8) and 0xff); out.write(v and 0xff) }
        u16(id); u16(0x0100) // standard query, RD=1
        u16(1); u16(0); u16(0); u16(0) // QDCOUNT=1
        for (label in name.trimEnd(*charArrayOf()).split(*charArrayOf())) {
            val b = label.toByteArray(Charsets.US_ASCII)
            require(b.size in 1..63) { label }
            out.write(b.size); out.write(b)
        }
        out.write(0) // root
        u16(TYPE_TXT); u16(CLASS_IN)
        return out.toByteArray()
    }

    /** Extract the concatenated TXT answer value from a DNS response, or null if none/err. */
    fun txtAnswer(msg: ByteArray): String? {
        try {
            if (msg.size < 12) return null
            fun u16(i: Int) = ((msg[i].toInt() and 0xff) shl 8) or (msg[i + 1].toInt() and 0xff)
            if ((msg[3].toInt() and 0x0f) != 0) return null // RCODE != NOERROR
            val qd = u16(4); val an = u16(6)
            fun skipName(i0: Int): Int {
                var i = i0
                while (true) {
                    val len = msg[i].toInt() and 0xff
                    if (len == 0) return i + 1
                    if (len and 0xc0 == 0xc0) return i + 2 // pointer
                    i += 1 + len
                }
            }
            var idx = 12
            repeat(qd) { idx = skipName(idx) + 4 } // skip question (4 = type+class)
            val sb = StringBuilder()
            repeat(an) {
                idx = skipName(idx)
                val type = u16(idx); val rdLen = u16(idx + 8); idx += 10
                val end = idx + rdLen
                if (end > msg.size) return null
                if (type == TYPE_TXT) { // TXT: length-prefixed strings, concatenated
                    var p = idx
                    while (p < end) {
                        val sl = msg[p].toInt() and 0xff; p += 1
                        if (p + sl > end) return null
                        sb.append(String(msg, p, sl, Charsets.US_ASCII)); p += sl
                    }
                }
                idx = end
            }
            return sb.toString().takeIf { it.isNotBlank() }
        } catch (e: IndexOutOfBoundsException) {
            return null
        }
    }
}
