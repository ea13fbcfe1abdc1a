/*
 * Sends JSON HTTP requests through one shared OkHttp client and returns either the whole body or
 * its lines as they stream. Non-success statuses become HttpException carrying the code and body
 * text. Every call goes through execute, which runs the blocking call on the IO dispatcher and
 * cancels the OkHttp call when the calling coroutine is cancelled. get and post build per-call
 * clients from the shared one with their own timeouts, while postLines uses the shared client's
 * 600 s read timeout.
 */
package com.alteria.app.net

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * The one thin shared HTTP path. [post] returns the body; [postLines] delivers body
 * lines as they arrive.
 */
object Http {
    private val json = "application/json".toMediaType()
    /**
     * For postLines, the read timeout bounds the silence between bytes, not the whole stream, so a
     * slow streamed reply can last far longer than 600 s.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(600, TimeUnit.SECONDS)
        .build()

    suspend fun get(url: String, timeoutMs: Int = 4000, headers: Map<String, String> = emptyMap()): String {
        // timeoutMs bounds both connect and read, so the 4000 ms default makes a dead host fail
        // within a few seconds.
        val c = client.newBuilder().connectTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS).build()
        val b = Request.Builder().url(url).header("Accept", "application/json")
        // header() replaces any earlier value, so a caller's Accept overrides the default.
        headers.forEach { (k, v) -> b.header(k, v) }
        return execute(c.newCall(b.build())) { bodyOrThrow(it) }
    }

    /** POST and return the body as text. */
    suspend fun post(
        url: String, body: String, headers: Map<String, String> = emptyMap(),
        readTimeoutMs: Int = 300_000, // 5 min
    ): String = execute(
        client.newBuilder().readTimeout(readTimeoutMs.toLong(), TimeUnit.MILLISECONDS).build()
            .newCall(postRequest(url, body, headers)),
    ) { bodyOrThrow(it) }

    /** POST and deliver the body line by line as it streams, until it completes. */
    suspend fun postLines(
        url: String, body: String, headers: Map<String, String> = emptyMap(),
        onLine: (String) -> Unit,
    ) {
        execute(client.newCall(postRequest(url, body, headers))) { r ->
            if (!r.isSuccessful) throw HttpException(r.code, r.body?.string().orEmpty())
            // With no body, the call returns without delivering any line.
            val reader = r.body?.source() ?: return@execute
            while (true) {
                val line = reader.readUtf8Line() ?: break
                // Blank lines are dropped, such as the empty separators between event-stream
                // events.
                if (line.isNotBlank()) onLine(line)
            }
        }
    }

    private fun postRequest(url: String, body: String, headers: Map<String, String>): Request {
        val b = Request.Builder().url(url)
            .header("Accept", "application/json, text/event-stream")
        headers.forEach { (k, v) -> b.header(k, v) }
        // The body is always sent as application/json.
        return b.post(body.toRequestBody(json)).build()
    }

    private fun bodyOrThrow(response: Response): String {
        // The body is read before the status check so the exception can carry the server's error
        // text.
        val text = response.body?.string() ?: ""
        if (!response.isSuccessful) throw HttpException(response.code, text)
        return text
    }

    /**
     * Runs the blocking OkHttp [call] on [Dispatchers.IO] and ties its lifetime to the
     * calling coroutine: when that coroutine is cancelled the OkHttp call is cancelled
     * too, so a blocking read unblocks at once instead of hanging on until socket
     * timeout.
     */
    private suspend fun <T> execute(call: Call, block: (Response) -> T): T = coroutineScope {
        // UNDISPATCHED runs the watcher up to awaitCancellation before the call starts, so its
        // catch is already in place for an early cancellation.
        val cancelOnStop = launch(start = CoroutineStart.UNDISPATCHED) {
            try { awaitCancellation() } catch (t: Throwable) { call.cancel(); throw t }
        }
        try {
            withContext(Dispatchers.IO) {
                try {
                    call.execute().use { block(it) }
                } catch (e: IOException) {
                    // A call cancelled by its scope ends with an IOException — surface the
                    // cancellation, not the IO error, so structured concurrency sees it.
                    ensureActive()
                    // Reached only while the scope is still active, so a real network error
                    // propagates unchanged.
                    throw e
                }
            }
        } finally {
            // Without this, coroutineScope would wait forever on the watcher; it also runs
            // call.cancel() once the call has already finished.
            cancelOnStop.cancel()
        }
    }
}
