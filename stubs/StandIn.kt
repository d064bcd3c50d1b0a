// Stand-in for the app's Django REST server (the real one can't be had here): an in-memory HTTP
// server written from the client code in core/network, for tests and manual runs.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * The stand-in server. Start one per test with [StandIn.start]; it listens on a free loopback port
 * until [stop]. All state lives in [db] (guard reads from another thread with `synchronized(db)`).
 */
class StandIn private constructor(val db: Db) {

    /** Lifetime of issued access tokens (JWT `exp` = issue time + this); tests may shorten it. */
    @Volatile var accessLifetimeSeconds: Long = 600
    /** Lifetime of issued refresh tokens. */
    @Volatile var refreshLifetimeSeconds: Long = 7 * 24 * 3600
    /** Lifetime of password-recovery OTPs. */
    @Volatile var otpLifetimeSeconds: Long = 600
    /** Lifetime of the reset_token handed out by verify-otp. */
    @Volatile var resetTokenLifetimeSeconds: Long = 900

    /** Route areas, one per file. A later area adds its file and one line here. */
    private val areas: List<Area> = listOf(
        AuthRoutes(this),
        ReportsRoutes(this),
        AppRoutes(this),
        DashboardRoutes(this),
        NotificationRoutes(this),
        EnquiryRoutes(this),
        ProfileRoutes(this),
        UsersRoutes(this),
        InventoryRoutes(this),
        CarImageRoutes(this),
        CarFormRoutes(this),
        BrandsModelsRoutes(this),
    )

    private lateinit var server: HttpServer
    private lateinit var executor: ExecutorService
    private val secret = ByteArray(32).also { random.nextBytes(it) }

    /** "http://127.0.0.1:PORT" (no trailing slash). */
    lateinit var url: String
        private set

    /** The mobile API root the client's ApiConfig base URL should point at: "$url/api/mobile/v1/". */
    val apiBase: String get() = "$url$API_ROOT"

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    // ---- tokens ---------------------------------------------------------------------------

    /** A signed HS256 JWT for [account], expiring after [accessLifetimeSeconds]. */
    fun issueAccess(account: Account): String {
        val now = System.currentTimeMillis() / 1000
        val header = JSONObject().put("alg", "HS256").put("typ", "JWT")
        val payload = JSONObject()
            .put("token_type", "access")
            .put("exp", now + accessLifetimeSeconds)
            .put("iat", now)
            .put("jti", randomToken(8))
            .put("user_id", account.id)
            .put("username", account.username)
        val signingInput = b64(header.toString().toByteArray()) + "." + b64(payload.toString().toByteArray())
        return signingInput + "." + b64(sign(signingInput))
    }

    /** A new opaque refresh token for [account], recorded in [Db.refreshTokens]. */
    fun issueRefresh(account: Account): String {
        val token = randomToken(32)
        db.refreshTokens[token] = RefreshToken(token, account.id,
            System.currentTimeMillis() + refreshLifetimeSeconds * 1000)
        return token
    }

    /** The active account an access token belongs to, or null if it is malformed, forged, expired or not an access token. */
    fun verifyAccess(token: String): Account? {
        val parts = token.split(".")
        if (parts.size != 3) return null
        val expected = b64(sign(parts[0] + "." + parts[1]))
        if (!java.security.MessageDigest.isEqual(expected.toByteArray(), parts[2].toByteArray())) return null
        val payload = runCatching { JSONObject(String(Base64.getUrlDecoder().decode(parts[1]))) }.getOrNull() ?: return null
        if (payload.optString("token_type") != "access") return null
        if (payload.optLong("exp") * 1000 <= System.currentTimeMillis()) return null
        return db.account(payload.optLong("user_id"))?.takeIf { it.isActive }
    }

    /** Test helper: a fresh access token for [username], as if that account had signed in. */
    fun accessTokenFor(username: String): String = synchronized(db) {
        issueAccess(db.accounts.first { it.username == username })
    }

    private fun sign(input: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(input.toByteArray())

    // ---- HTTP -----------------------------------------------------------------------------

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            dispatch(exchange)
        } catch (e: Exception) {
            e.printStackTrace()
            Reply(500, obj("detail" to "Stand-in error: $e"))
        }
        try {
            write(exchange, reply)
        } catch (e: Exception) {
            // The client went away (timeouts, aborted uploads); nothing to answer.
        } finally {
            exchange.close()
        }
    }

    private fun dispatch(exchange: HttpExchange): Reply {
        val method = exchange.requestMethod.uppercase()
        // The form client builds "v1//inventory/..." URLs; collapse repeated slashes, never redirect.
        val path = (exchange.requestURI.path ?: "/").replace(Regex("/{2,}"), "/")
        val body = exchange.requestBody.use { it.readBytes() }
        val routes = areas.flatMap { it.routes }
        val matching = routes.mapNotNull { r -> r.regex.matchEntire(path)?.let { r to it } }
        val reply = if (matching.isEmpty()) {
            Reply(404, obj("detail" to "Not found."))
        } else {
            val hit = matching.firstOrNull { it.first.method == method }
            if (hit == null) {
                Reply(405, obj("detail" to "Method \"$method\" not allowed."))
            } else {
                val call = Call(this, exchange, method, path, hit.second, parseQuery(exchange.requestURI.rawQuery), body)
                synchronized(db) {
                    try {
                        hit.first.handler(call)
                    } catch (halt: Halt) {
                        halt.reply
                    }
                }
            }
        }
        println("[stand-in] $method ${exchange.requestURI} -> ${reply.status}")
        return reply
    }

    private fun write(exchange: HttpExchange, reply: Reply) {
        val bytes: ByteArray = when (val b = reply.body) {
            null -> ByteArray(0)
            is ByteArray -> b
            else -> b.toString().toByteArray(Charsets.UTF_8)
        }
        val headers = exchange.responseHeaders
        if (reply.body != null) headers.set("Content-Type", reply.contentType)
        reply.headers.forEach { (k, v) -> headers.set(k, v) }
        if (bytes.isEmpty() || exchange.requestMethod.equals("HEAD", true)) {
            exchange.sendResponseHeaders(reply.status, -1)
        } else {
            // A fixed length makes the server send Content-Length (no chunked encoding).
            exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    private fun parseQuery(raw: String?): Map<String, String> {
        if (raw.isNullOrEmpty()) return emptyMap()
        val out = LinkedHashMap<String, String>()
        for (pair in raw.split("&")) {
            if (pair.isEmpty()) continue
            val i = pair.indexOf('=')
            val k = if (i < 0) pair else pair.substring(0, i)
            val v = if (i < 0) "" else pair.substring(i + 1)
            out[URLDecoder.decode(k, "UTF-8")] = URLDecoder.decode(v, "UTF-8")
        }
        return out
    }

    companion object {
        /** The seed file, relative to the working directory (the project root when Maven runs). */
        const val DEFAULT_SEED = "stubs/seed.json"
        /** Everything of the mobile API is mounted here. */
        const val API_ROOT = "/api/mobile/v1/"

        private val random = SecureRandom()

        /** Loads [seed] (a path to a JSON file), binds a free loopback port and starts serving. */
        fun start(seed: String = DEFAULT_SEED): StandIn {
            val file = File(seed)
            require(file.isFile) { "Stand-in seed not found: ${file.absolutePath}" }
            val standIn = StandIn(Db(JSONObject(file.readText(Charsets.UTF_8))))
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            val executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "stand-in").apply { isDaemon = true } }
            server.executor = executor
            server.createContext("/") { standIn.handle(it) }
            server.start()
            standIn.server = server
            standIn.executor = executor
            standIn.url = "http://${server.address.address.hostAddress}:${server.address.port}"
            return standIn
        }

        /** Random URL-safe text of [bytes] random bytes. */
        fun randomToken(bytes: Int): String = b64(ByteArray(bytes).also { random.nextBytes(it) })

        /** A random code of [digits] decimal digits (leading zeros kept). */
        fun randomDigits(digits: Int): String = (1..digits).joinToString("") { random.nextInt(10).toString() }

        private fun b64(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }
}

// ---- routing ------------------------------------------------------------------------------

/** One route: [method] plus a full-path regex. */
class Route(val method: String, val regex: Regex, val handler: (Call) -> Reply)

/**
 * A group of routes in one file. Subclasses register in `init` with [route].
 *
 * Patterns are relative to [StandIn.API_ROOT] unless they start with "/" (absolute). They are
 * regexes, with placeholders: `{id}` (or any `{xxxId}`) matches digits, any other `{name}` one path
 * segment; read them with [Call.id] / [Call.param]. Example: `route("POST", "inventory/cars/{id}/delete/")`.
 */
abstract class Area(val standIn: StandIn) {
    val routes = mutableListOf<Route>()
    val db: Db get() = standIn.db

    fun route(method: String, pattern: String, handler: (Call) -> Reply) {
        val full = if (pattern.startsWith("/")) pattern else StandIn.API_ROOT + pattern
        val regex = Regex(full.replace(Regex("\\{(\\w+)\\}")) { m ->
            val name = m.groupValues[1]
            if (name == "id" || name.endsWith("Id")) "(?<$name>\\d+)" else "(?<$name>[^/]+)"
        })
        routes += Route(method.uppercase(), regex, handler)
    }
}

/** Thrown by helpers to end a handler early with [reply] (e.g. 401 from [Call.staff]). */
class Halt(val reply: Reply) : RuntimeException(null, null, false, false)

/** Ends the current handler with [status] and [body]. */
fun halt(status: Int, body: JSONObject): Nothing = throw Halt(Reply(status, body))

/** Ends the current handler with `{"detail": text}`. */
fun haltDetail(status: Int, text: String): Nothing = halt(status, obj("detail" to text))

/** An answer. [body] is a JSONObject/JSONArray (sent as JSON text), a String, a ByteArray, or null (no body). */
class Reply(
    val status: Int,
    val body: Any?,
    val contentType: String = "application/json",
    val headers: Map<String, String> = emptyMap(),
)

/** 200 (or [status]) with a JSON object. */
fun json(body: JSONObject, status: Int = 200) = Reply(status, body)

/** `{"detail": text}` with [status]. */
fun detail(status: Int, text: String) = Reply(status, obj("detail" to text))

/** A JSON object from pairs; a null value is written as JSON null (leave a key out instead where the client reads text). */
fun obj(vararg pairs: Pair<String, Any?>): JSONObject {
    val o = JSONObject()
    for ((k, v) in pairs) o.put(k, v ?: JSONObject.NULL)
    return o
}

/** A JSON array of [items]. */
fun arr(items: Iterable<Any?>): JSONArray = JSONArray().also { a -> items.forEach { a.put(it ?: JSONObject.NULL) } }

/** One part of a multipart/form-data body. */
class Part(val name: String, val filename: String?, val contentType: String?, val bytes: ByteArray) {
    val text: String get() = String(bytes, Charsets.UTF_8)
}

/** One request as seen by a route handler. */
class Call(
    val standIn: StandIn,
    val exchange: HttpExchange,
    val method: String,
    /** The request path with repeated slashes collapsed. */
    val path: String,
    private val match: MatchResult,
    /** Query parameters, URL-decoded ('+' is a space). */
    val query: Map<String, String>,
    /** The raw request body. */
    val body: ByteArray,
) {
    val db: Db get() = standIn.db

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    val contentType: String get() = header("Content-Type").orEmpty()

    /** A `{name}` placeholder of the route pattern. */
    fun param(name: String): String = match.groups[name]?.value ?: error("No placeholder {$name} in route")

    /** A digits placeholder (`{id}` by default) as a Long. */
    fun id(name: String = "id"): Long = param(name).toLong()

    /** A query parameter, "" when absent. */
    fun q(name: String): String = query[name].orEmpty()

    /** The body as a JSON object: {} when empty; 400 `{"detail": ...}` when it is not a JSON object. */
    val json: JSONObject by lazy {
        val text = String(body, Charsets.UTF_8)
        if (text.isBlank() || contentType.startsWith("multipart/", true)) JSONObject()
        else runCatching { JSONObject(text) }.getOrElse { haltDetail(400, "JSON parse error - ${it.message}") }
    }

    /** The parts of a multipart/form-data body (POST or PUT); empty for other bodies. */
    val parts: List<Part> by lazy { parseMultipart() }

    /** The first multipart part named [name]. */
    fun part(name: String): Part? = parts.firstOrNull { it.name == name }

    /** The signed-in, active account of the Bearer access token; otherwise ends the call with 401. */
    fun staff(): Account {
        val header = header("Authorization").orEmpty()
        if (!header.startsWith("Bearer ")) haltDetail(401, "Authentication credentials were not provided.")
        return standIn.verifyAccess(header.removePrefix("Bearer ").trim())
            ?: haltDetail(401, "Given token not valid for any token type")
    }

    /** [staff], then 403 `{"detail": ...}` unless the account has [permission]. */
    fun require(permission: String): Account {
        val account = staff()
        if (!account.can(permission)) haltDetail(403, "You do not have permission to perform this action.")
        return account
    }

    private fun parseMultipart(): List<Part> {
        val boundary = Regex("boundary=\"?([^\";]+)\"?").find(contentType)?.groupValues?.get(1)
        if (!contentType.startsWith("multipart/form-data", true) || boundary == null) return emptyList()
        // ISO-8859-1 maps bytes 1:1 to chars, so indices into the text are indices into the bytes.
        val text = String(body, Charsets.ISO_8859_1)
        val delimiter = "--$boundary"
        val out = mutableListOf<Part>()
        var pos = text.indexOf(delimiter)
        while (pos >= 0) {
            val start = pos + delimiter.length
            if (text.startsWith("--", start)) break
            val headerEnd = text.indexOf("\r\n\r\n", start)
            if (headerEnd < 0) break
            val next = text.indexOf("\r\n$delimiter", headerEnd + 4)
            if (next < 0) break // truncated (aborted) body
            val headers = text.substring(start, headerEnd).split("\r\n").filter { it.isNotBlank() }
            val disposition = headers.firstOrNull { it.startsWith("Content-Disposition", true) }.orEmpty()
            val name = Regex("\\bname=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1).orEmpty()
            val filename = Regex("\\bfilename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            val type = headers.firstOrNull { it.startsWith("Content-Type", true) }?.substringAfter(':')?.trim()
            out += Part(name, filename, type, body.copyOfRange(headerEnd + 4, next))
            pos = next + 2
        }
        return out
    }
}
