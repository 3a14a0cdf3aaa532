/*
 * Checks three readings of outbounds by TagParser. nodeIdFromTag pulls a node id out of a
 * dash-separated tag, relayTargetNode strips a relay suffix from an id, and classifyTransport
 * names a node's kind from its type, transport object and tag. The node helper builds only the
 * type, tag and optional transport type that these cases need.
 */
package club.dorbedex.vpn

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TagParserTest {
    private fun node(type: String, tag: String = "", transport: String? = null) = JSONObject()
        .put("type", type).put("tag", tag)
        .apply { transport?.let { put("transport", JSONObject().put("type", it)) } }

    @Test fun nodeIdStripsBrandRailAndIndex() {
        // The id is the part left once the leading Orden, a rail word such as HY2 or XHTTP, a B
        // marker and a trailing number are removed, so Orden-HY2-de1-2 gives de1.
        assertEquals("de1", TagParser.nodeIdFromTag("Orden-HY2-de1-2"))
        assertEquals("nl2", TagParser.nodeIdFromTag("Orden-nl2-B"))
        assertEquals("fi1", TagParser.nodeIdFromTag("fi1-XHTTP"))
        assertEquals("nl2", TagParser.nodeIdFromTag("Orden-nl2-B-2"))
    }

    @Test fun nodeIdIsNullForBlankCdnAndEmptyRest() {
        // Blank tags, CDN tags and a tag with nothing after its rail give null. The input is
        // passed as the assertion message, so a failure names it.
        for (t in listOf("", "  ", "Orden-CDN", "Orden-CDN-2", "Orden-HY2-")) assertNull(t, TagParser.nodeIdFromTag(t))
    }

    @Test fun relayTargetDropsRelaySuffixButKeepsBareOne() {
        // A trailing ru or rv is dropped only when something precedes it, so ru alone stays ru.
        assertEquals("de1", TagParser.relayTargetNode("de1ru"))
        assertEquals("de1", TagParser.relayTargetNode("de1rv"))
        assertEquals("ru", TagParser.relayTargetNode("ru"))
        assertEquals("de1", TagParser.relayTargetNode("de1"))
    }

    @Test fun classifyTransportByTypeTransportAndTag() {
        assertEquals("hy2", TagParser.classifyTransport(node("hysteria2")))
        assertEquals("olc", TagParser.classifyTransport(node("socks")))
        assertEquals("xhttp", TagParser.classifyTransport(node("vless", transport = "xhttp")))
        assertEquals("grpc", TagParser.classifyTransport(node("vless", transport = "grpc")))
        // any other transport is "ws", and it wins over a backup tag
        assertEquals("ws", TagParser.classifyTransport(node("vless", "x-B", "other")))
        // With no transport, a B part before or after the id marks a backup, and a vless node
        // without one is vision.
        assertEquals("backup", TagParser.classifyTransport(node("vless", "Orden-de1-B")))
        assertEquals("backup", TagParser.classifyTransport(node("vless", "Orden-B-de1")))
        assertEquals("vision", TagParser.classifyTransport(node("vless", "Orden-de1")))
        // vmess matches no rule and gives unknown.
        assertEquals("unknown", TagParser.classifyTransport(node("vmess")))
    }
}
