/*
 * Client for a JSON HTTP service that signs in, fetches the channel catalog and resolves playback
 * details for one channel. Each public call builds a request, sends it through the private request
 * helper, and turns the returned JSONObject into Kotlin data classes. The object keeps no session
 * state: the token returned by login must be passed by the caller to loadCatalog and play. Every
 * call does blocking network I/O, and any non-2xx response surfaces as a RuntimeException.
 */
package com.raltarel.app

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject

object ApiClient {
    const val BASE = "https://tv-service.example"

    data class Category(val id: Int, val name: String)
    data class Channel(val id: Int, val number: Int, val name: String, val logo: String?, val categoryId: Int?, val type: String)
    data class PlayInfo(
        val playUrl: String?,
        val proxyUrl: String?,
        val type: String,
        val headers: Map<String, String>,
        val drmType: String,
        val clearKeyKid: String?,
        val clearKeyKey: String?,
        val licenseUrl: String?,
    )

    /**
     * Only the username is trimmed; the password is sent as given. A response without a non-blank
     * token throws, using the server's error text or the fallback message.
     */
    fun login(user: String, pass: String): String {
        val body = JSONObject().put("username", user.trim()).put("password", pass).toString()
        val j = request("POST", "/api/login", body, null)
        val token = j.optString("token", "")
        if (token.isBlank()) throw RuntimeException(j.optString("error", "Login fallido"))
        return token
    }

    /**
     * Missing categories or channels arrays produce empty lists instead of failing.
     */
    fun loadCatalog(token: String): Pair<List<Category>, List<Channel>> {
        val j = request("GET", "/api/native/channels", null, token)
        val cats = mutableListOf<Category>()
        val catArr = j.optJSONArray("categories") ?: JSONArray()
        for (i in 0 until catArr.length()) {
            val o = catArr.getJSONObject(i)
            cats += Category(o.optInt("id"), o.optString("name"))
        }
        val channels = mutableListOf<Channel>()
        val arr = j.optJSONArray("channels") ?: JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // A blank logo becomes null, and an absent or JSON-null category_id becomes null
            // rather than 0. stream_type defaults to hls.
            channels += Channel(
                o.optInt("id"),
                o.optInt("number"),
                o.optString("name"),
                o.optString("logo_url").ifBlank { null },
                if (o.has("category_id") && !o.isNull("category_id")) o.optInt("category_id") else null,
                o.optString("stream_type", "hls"),
            )
        }
        return cats to channels
    }

    /**
     * getJSONObject throws if the response has no play object, while every other field is
     * optional.
     */
    fun play(token: String, channelId: Int): PlayInfo {
        val j = request("GET", "/api/native/play/$channelId", null, token).getJSONObject("play")
        val headers = mutableMapOf<String, String>()
        val h = j.optJSONObject("headers")
        if (h != null) {
            val keys = h.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                headers[k] = h.optString(k)
            }
        }
        val drm = j.optJSONObject("drm") ?: JSONObject()
        val ckeys = drm.optJSONArray("keys")
        var kid: String? = null
        var key: String? = null
        // Only the first entry of drm.keys is read, and any further keys are ignored.
        if (ckeys != null && ckeys.length() > 0) {
            val k0 = ckeys.getJSONObject(0)
            kid = k0.optString("kid").ifBlank { null }
            key = k0.optString("key").ifBlank { null }
        }
        val ch = j.optJSONObject("channel")
        // A relative proxyUrl such as "/p/7" becomes BASE + "/p/7", while values starting with
        // "http" are kept as they are. type comes from the nested channel object and defaults to
        // hls.
        return PlayInfo(
            playUrl = j.optString("playUrl").ifBlank { null },
            proxyUrl = j.optString("proxyUrl").ifBlank { null }?.let { if (it.startsWith("http")) it else BASE + it },
            type = ch?.optString("type", "hls") ?: "hls",
            headers = headers,
            drmType = drm.optString("type", "none"),
            clearKeyKid = kid,
            clearKeyKey = key,
            licenseUrl = drm.optString("licenseUrl").ifBlank { null },
        )
    }

    /**
     * Sends one request with a 20 s connect timeout and a 30 s read timeout. A token, when
     * present, goes in both auth headers.
     */
    private fun request(method: String, path: String, body: String?, token: String?): JSONObject {
        val url = URL(BASE + path)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 20000
            readTimeout = 30000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-SV-Mode", "apk")
            setRequestProperty("User-Agent", "TvNative/3.2.0")
            if (!token.isNullOrBlank()) {
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("X-SV-Auth", token)
            }
            doInput = true
        }
        // Output is enabled only for requests with a body, so GET requests never open an output
        // stream.
        if (body != null) {
            conn.doOutput = true
            OutputStreamWriter(conn.outputStream, StandardCharsets.UTF_8).use { it.write(body) }
        }
        val code = conn.responseCode
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        // A missing stream, for example an empty error body, is read as "{}".
        val text = stream?.use { BufferedReader(InputStreamReader(it, StandardCharsets.UTF_8)).readText() } ?: "{}"
        // For a 502 response with the body "Bad Gateway", parsing fails, error is set to "Bad
        // Gateway", and the next line throws with that text.
        val json = try { JSONObject(text) } catch (_: Exception) { JSONObject().put("error", text.take(200)) }
        if (code !in 200..299) throw RuntimeException(json.optString("error", "Error HTTP $code"))
        return json
    }
}
