/*
 * Finds a SearXNG server on the local network. Candidates come from caller-supplied host strings
 * parsed by parseHost and from every address in the device's /24 subnet, which is derived from
 * localIp. findSearx tests all candidates at once with short TCP connects through portOpen. It
 * then checks the open ones in order with isSearx and returns the first confirmed base URL, or
 * null.
 */
package com.alteria.app.net

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/** LAN discovery of a SearXNG instance. */
object Discovery {
    private const val TAG = "AlteRiaDiscovery"
    const val SEARX_PORT = 8888
    /**
     * A view of the IO dispatcher that runs at most 48 tasks at a time; findSearx starts each
     * probe coroutine on it.
     */
    private val scanDispatcher = Dispatchers.IO.limitedParallelism(48)

    fun localIp(context: Context): String? {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
        val addrs =
            cm.getLinkProperties(cm.activeNetwork)?.linkAddresses ?: return null
        // Takes the first non-loopback IPv4 address of the active network; returns null when there
        // is no active link or it has only IPv6 or loopback addresses.
        return addrs
            .map { it.address }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
            ?.hostAddress
    }

    /** "host:port" → Pair(host, port?) */
    fun parseHost(raw: String): Pair<String, Int?> {
        val h = raw.trim().removePrefix("http://").removePrefix("https://").trimEnd('/')
        val colon = h.lastIndexOf(':')
        return if (colon > 0) {
            Pair(h.substring(0, colon), h.substring(colon + 1).toIntOrNull())
        } else Pair(h, null)
    }

    private suspend fun portOpen(host: String, port: Int, timeoutMs: Int): Boolean =
        withContext(Dispatchers.IO) {
            try {
                Socket().use { s -> s.connect(InetSocketAddress(host, port), timeoutMs) }
                true
            } catch (e: Throwable) {
                false
            }
        }

    /** Probe candidates (+ /24 sweep) for SearXNG; returns base URL or null. */
    suspend fun findSearx(
        context: Context,
        extraHosts: List<String> = emptyList(),
    ): String? =
        coroutineScope {
            // The ordered set drops duplicates and keeps extra hosts ahead of the sweep; awaitAll
            // keeps that order, so they are verified first.
            val candidates = linkedSetOf<Pair<String, Int>>()
            for (h in extraHosts) parseHost(h).let { (host, port) -> candidates.add(host to (port ?: SEARX_PORT)) }
            localIp(context)?.let { ip ->
                val base = ip.substringBeforeLast('.')
                (1..254).forEach { candidates.add("$base.$it" to SEARX_PORT) }
            }
            val open =
                candidates
                    .map { (host, port) ->
                        async(scanDispatcher) {
                            if (portOpen(host, port, 600)) "http://$host:$port" else null
                        }
                    }
                    .awaitAll()
                    .filterNotNull()
            // Checks run one after another and stop at the first match.
            val found =
                open.firstNotNullOfOrNull { base ->
                    if (isSearx(base)) base else null
                }
            Log.d(TAG, "searx: open=$open found=$found")
            found
        }

    suspend fun isSearx(base: String): Boolean =
        runCatching {
            // Any exception counts as not SearXNG; the /config body must contain both quoted keys.
            val body = Http.get("${base.trimEnd('/')}/config", 4000)
            "\"engines\"" in body && "\"instance_name\"" in body
        }.getOrDefault(false)
}
