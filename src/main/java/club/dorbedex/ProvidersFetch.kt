package club.dorbedex

import java.net.HttpURLConnection
import java.net.URL

/** Raw body of the provider feed. null when the response isn't 200 or the request fails. */
suspend fun fetchProvidersBody(): String? = runCatching {
    // Connect and read timeouts are 10 s each; exceeding either yields null.
    val c = (URL("https://feed.example/vlessa/providers.json")
        .openConnection() as HttpURLConnection).apply { connectTimeout = 10000; readTimeout = 10000 }
    // Disconnects on every path, including non-200 responses.
    try {
        if (c.responseCode != 200) null
        else c.inputStream.bufferedReader().use { it.readText() }
    } finally { c.disconnect() }
}.getOrNull()
