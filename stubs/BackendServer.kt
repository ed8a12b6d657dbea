// Stand-in for the app's backend (tv-service.example and server.example), which can't be had here:
// sign-in with tokens that expire, the native catalog, play info whose stream URLs point at HLS
// playlists served here (direct origin and proxy), the update APK, and push-token registration.
// Users, categories, channels and variants come from stubs/catalog.json. HTTPS on 127.0.0.1:443
// with the certificate that stubs/make-certificate.sh makes; stubs/hosts points the names here.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every request goes through handle, which routes on method and path, turns an HttpError into its
 * status and any other exception into 400 with a JSON error, and then writes the body with the
 * chosen content type. A login stores a random 48-hex-digit token and its expiry in sessions, and
 * authorize checks that map, dropping a token once it has expired. Playlists are built from each
 * channel's variants, with a media sequence that moves on every six seconds. Push registration
 * keeps one set of tokens per session. ensureStarted caches the first instance and keeps it even
 * when the port is already bound.
 */
class BackendServer private constructor(private val data: JSONObject) {
    private class HttpError(val code: Int, message: String) : Exception(message)

    /** Session token -> the time it expires. */
    private val sessions = ConcurrentHashMap<String, Long>()
    private val pushTokens = ConcurrentHashMap<String, MutableSet<String>>()
    private val random = SecureRandom()

    /** Push tokens registered under a session token. */
    fun pushTokens(sessionToken: String): Set<String> = pushTokens[sessionToken].orEmpty()

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val parts = path.split("/")
        var code = 200
        var type = "application/json; charset=utf-8"
        val body = try {
            when {
                ex.requestMethod == "POST" && path == "/api/login" -> json(login(readJson(ex)))
                ex.requestMethod == "GET" && path == "/api/native/channels" -> {
                    authorize(ex)
                    json(JSONObject().put("categories", data.getJSONArray("categories")).put("channels", publicChannels()))
                }
                ex.requestMethod == "GET" && path.startsWith("/api/native/play/") -> {
                    authorize(ex)
                    json(play(channel(parts[4])))
                }
                ex.requestMethod == "POST" && (path == "/api/fcm/register" || path == "/api/fcm/unregister") ->
                    json(push(ex, path.endsWith("/register")))
                ex.requestMethod == "GET" && parts.size == 4 && (parts[1] == "hls" || parts[1] == "proxy") -> {
                    val channel = channel(parts[2])
                    if (parts[1] == "hls" && !channel.optBoolean("origin_up", true)) throw HttpError(503, "Origen no disponible")
                    type = if (parts[3].endsWith(".ts")) "video/mp2t" else "application/vnd.apple.mpegurl"
                    stream(channel, parts[3])
                }
                ex.requestMethod == "GET" && path == "/downloads/codex-update.apk" -> {
                    type = "application/vnd.android.package-archive"
                    apk()
                }
                else -> throw HttpError(404, "No encontrado")
            }
        } catch (e: HttpError) {
            code = e.code
            json(JSONObject().put("error", e.message))
        } catch (e: Exception) {
            code = 400
            json(JSONObject().put("error", "Solicitud inválida: ${e.message}"))
        }
        log("${ex.requestMethod} ${ex.requestURI} -> $code")
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private fun json(o: JSONObject) = o.toString().toByteArray()

    private fun readJson(ex: HttpExchange) = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))

    private fun login(req: JSONObject): JSONObject {
        val username = req.optString("username")
        val password = req.optString("password")
        if (username.isEmpty() || password.isEmpty()) throw HttpError(400, "Faltan usuario o contraseña")
        val users = data.getJSONArray("users")
        for (i in 0 until users.length()) {
            val u = users.getJSONObject(i)
            if (u.getString("username") == username && u.getString("password") == password) {
                val token = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
                sessions[token] = System.currentTimeMillis() + u.optLong("token_ttl_seconds", 86400) * 1000
                return JSONObject().put("token", token).put("user", username)
            }
        }
        throw HttpError(401, "Usuario o contraseña incorrectos")
    }

    private fun authorize(ex: HttpExchange): String {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ").orEmpty()
        val expiresAt = sessions[token] ?: throw HttpError(401, "No autorizado: sesión inválida")
        if (System.currentTimeMillis() >= expiresAt) {
            sessions.remove(token)
            throw HttpError(401, "No autorizado: la sesión expiró")
        }
        return token
    }

    private fun channels() = data.getJSONArray("channels").let { arr -> (0 until arr.length()).map { arr.getJSONObject(it) } }

    private fun publicChannels() = JSONArray(channels().map { c ->
        JSONObject().put("id", c.getInt("id")).put("number", c.getInt("number")).put("name", c.getString("name"))
            .put("logo_url", c.optString("logo_url")).put("category_id", c.opt("category_id") ?: JSONObject.NULL)
            .put("stream_type", c.optString("stream_type", "hls"))
    })

    private fun channel(id: String) = channels().firstOrNull { it.getInt("id").toString() == id } ?: throw HttpError(404, "Canal no encontrado")

    private fun play(channel: JSONObject): JSONObject {
        val id = channel.getInt("id")
        return JSONObject().put("play", JSONObject()
            .put("playUrl", "https://tv-service.example/hls/$id/master.m3u8")
            .put("proxyUrl", "/proxy/$id/master.m3u8")
            .put("headers", JSONObject().put("User-Agent", "CodexStubPlayer/1.0"))
            .put("drm", channel.optJSONObject("drm") ?: JSONObject().put("type", "none"))
            .put("channel", JSONObject().put("id", id).put("type", channel.optString("stream_type", "hls"))))
    }

    private fun stream(channel: JSONObject, file: String): ByteArray {
        val variants = channel.getJSONArray("variants")
        val m3u8 = StringBuilder("#EXTM3U\n")
        val variant = Regex("v(\\d+)(-\\d+)?\\.(m3u8|ts)").matchEntire(file)
        when {
            file == "master.m3u8" -> for (i in 0 until variants.length()) {
                val v = variants.getJSONObject(i)
                val h = v.getInt("height")
                m3u8.append("#EXT-X-STREAM-INF:BANDWIDTH=${v.getInt("bitrate")},RESOLUTION=${h * 16 / 9}x$h,CODECS=\"avc1.640028,mp4a.40.2\"\nv$i.m3u8\n")
            }
            variant == null || variant.groupValues[1].toInt() >= variants.length() -> throw HttpError(404, "No encontrado")
            file.endsWith(".m3u8") -> {
                val sequence = System.currentTimeMillis() / 6000
                m3u8.append("#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:$sequence\n")
                for (s in sequence until sequence + 3) m3u8.append("#EXTINF:6.0,\nv${variant.groupValues[1]}-$s.ts\n")
            }
            // Transport-stream null packets: a segment of the right form that carries no program.
            else -> return ByteArray(188 * 64).also { ts ->
                for (p in ts.indices step 188) { ts[p] = 0x47; ts[p + 1] = 0x1F; ts[p + 2] = 0xFF.toByte(); ts[p + 3] = 0x10 }
            }
        }
        return m3u8.toString().toByteArray()
    }

    private fun apk(): ByteArray {
        val apk = data.getJSONObject("apk")
        val bytes = ByteArrayOutputStream()
        // The archive holds only META-INF/MANIFEST.MF, with no AndroidManifest.xml or code, so
        // Android's package installer cannot install it; only the version name and code written
        // into it can be read back.
        ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(ZipEntry("META-INF/MANIFEST.MF"))
            zip.write("Manifest-Version: 1.0\nVersion-Name: ${apk.getString("version_name")}\nVersion-Code: ${apk.getInt("version_code")}\n".toByteArray())
            zip.closeEntry()
        }
        return bytes.toByteArray()
    }

    private fun push(ex: HttpExchange, register: Boolean): JSONObject {
        val session = authorize(ex)
        val cert = ex.requestHeaders.getFirst("X-Codex-Cert").orEmpty()
        if (!cert.matches(Regex("[0-9a-f]{64}"))) throw HttpError(403, "Certificado de firma ausente")
        val fcm = readJson(ex).getString("token")
        val tokens = pushTokens.computeIfAbsent(session) { ConcurrentHashMap.newKeySet() }
        if (register) tokens.add(fcm) else tokens.remove(fcm)
        return JSONObject().put("ok", true).put("registered", tokens.size)
    }

    companion object {
        private var running: BackendServer? = null

        private fun log(line: String) = println("[stub-backend] $line")

        /** Starts the server once, from the stub.data and stub.keystore settings; later calls return it. */
        @Synchronized
        fun ensureStarted(): BackendServer {
            running?.let { return it }
            val backend = BackendServer(JSONObject(File(System.getProperty("stub.data")).readText()))
            val password = "codexstub".toCharArray()
            val keyStore = KeyStore.getInstance("PKCS12").apply { File(System.getProperty("stub.keystore")).inputStream().use { load(it, password) } }
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
            val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
            val port = Integer.getInteger("stub.port", 443)
            try {
                HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
                    httpsConfigurator = HttpsConfigurator(tls)
                    createContext("/") { backend.handle(it) }
                    start()
                }
                log("listening on https://127.0.0.1:$port")
            } catch (e: BindException) {
                log("port $port is taken: another stub backend already serves it")
            }
            running = backend
            return backend
        }
    }
}
