// A small stand-in for a Cloudreve v4 server used by the tests and the README's run command: one account,
// in-memory tokens, the `cloudreve://my` filesystem in <root>/my, signed content URLs, ImageIO thumbnails.
package cloudreve.stub

import com.sun.net.httpserver.*
import java.awt.*
import java.awt.image.*
import java.io.*
import java.net.*
import java.nio.*
import java.time.*
import java.util.*
import java.util.concurrent.*
import javax.crypto.*
import javax.crypto.spec.*
import javax.imageio.*
import kotlin.math.*
import kotlin.random.*
import kotlinx.serialization.json.*

private class Api(val code: Int, msg: String, val data: Any? = null) : Exception(msg)

private class Token(val family: String, val access: Boolean, val expires: Long)

private class Upload(val file: File, val data: ByteArray, val chunk: Long, val modified: Long?) {
    val count = if (data.isEmpty()) 1 else ((data.size + chunk - 1) / chunk).toInt()
    val received: MutableSet<Int> = ConcurrentHashMap.newKeySet()
}

class CloudreveStubServer(
    root: File,
    private val email: String,
    private val password: String,
    private val twoFactorCode: String? = null,
    private val obfuscateThumbnails: Boolean = false,
) {
    var accessTokenTtlSeconds = 3600L
    var chunkSize = 1L shl 20
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    private val my = File(root.absoluteFile, "my").apply { mkdirs() }
    private val key = Random.nextBytes(32)
    private val tokens = ConcurrentHashMap<String, Token>()
    private val pending2fa = ConcurrentHashMap.newKeySet<String>()
    private val uploads = ConcurrentHashMap<String, Upload>()
    private val ids = ConcurrentHashMap<String, File>()
    private val executor = Executors.newCachedThreadPool()
    private lateinit var server: HttpServer
    private val now get() = System.currentTimeMillis()

    fun start(port: Int = 0): CloudreveStubServer = apply {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.executor = executor
        server.createContext("/") { handle(it) }
        server.start()
    }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun handle(ex: HttpExchange) = try {
        val path = ex.requestURI.path.removePrefix("/api/v4/")
        val q = query(ex.requestURI.rawQuery)
        if (ex.requestMethod == "GET" && path.startsWith("file/content/")) content(ex, path, q)
        else reply(ex, 0, route(ex, "${ex.requestMethod} $path", q))
    } catch (e: Api) {
        reply(ex, e.code, e.data, e.message.orEmpty())
    } catch (e: Exception) {
        reply(ex, 40001, null, "Parameter error: $e")
    } finally {
        ex.close()
    }

    /** The envelope's `data` for one call (null or Unit: none); errors are thrown as [Api]. */
    private fun route(ex: HttpExchange, call: String, q: Map<String, String>): Any? {
        val raw = ex.requestBody.readBytes()
        val j by lazy { Json.parseToJsonElement(raw.decodeToString()).jsonObject }
        when (call) {
            "GET site/ping" -> return "4.14.0"
            "POST session/token" -> {
                if (!j.str("email").equals(email, true) || j.str("password") != password) {
                    fail(40080, "Incorrect password or email address")
                }
                if (twoFactorCode == null) return login()
                throw Api(203, "", uid().also { pending2fa += it })
            }
            "POST session/token/2fa" -> {
                if (j.str("session_id") !in pending2fa) fail(404, "Two-factor session expired")
                if (j.str("otp") != twoFactorCode) fail(40022, "Incorrect OTP code")
                pending2fa.remove(j.str("session_id")!!)
                return login()
            }
            "POST session/token/refresh" -> {
                val t = tokens[j.str("refresh_token")!!]?.takeIf { !it.access && it.expires > now }
                return issue(t?.family ?: fail(40020, "Invalid refresh token"))
            }
            "DELETE session/token" -> {
                tokens[j.str("refresh_token")!!]?.let { t -> tokens.values.removeIf { it.family == t.family } }
                return ""
            }
        }
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (bearer?.let { tokens[it] }?.takeIf { it.access && it.expires > now } == null) fail(401, "Login required")
        return when (call) {
            "GET file" -> list(q)
            "POST file/create" -> {
                val f = file(j.str("uri"))
                val folder = j.str("type") == "folder"
                if (f.exists() && (f.isDirectory != folder || j.bool("err_on_conflict"))) fail(40004, "Object existed")
                f.parentFile.mkdirs()
                if (folder) f.mkdir() else f.createNewFile()
                obj(f)
            }
            "DELETE file" -> j.uris().map(::existing).forEach { if (it == my) fail(403, "Root") else it.deleteRecursively() }
            "POST file/move" -> {
                val dst = existing(j.str("dst"), File::isDirectory)
                j.uris().map(::existing).forEach { f ->
                    val target = File(dst, f.name)
                    if (target.exists()) fail(40004, "Object existed")
                    require(!dst.startsWith(f)) { "Cannot move a folder into itself" }
                    if (j.bool("copy")) f.copyRecursively(target) else check(f.renameTo(target))
                }
            }
            "GET file/info" -> {
                val f = existing(q["uri"]).takeIf { it != my } ?: fail(403, "Not supported for a root")
                val policy = json("id" to "96u1", "name" to "Default", "type" to "local")
                val used = f.walk().filter { it.isFile }.sumOf { it.length() }
                obj(f, json("storage_policy" to policy, "storage_used" to used).takeIf { q["extended"] == "true" })
            }
            "GET file/thumb" -> {
                val f = existing(q["uri"], File::isFile)
                if (!ImageIO.getImageReadersBySuffix(f.extension.lowercase()).hasNext()) fail(40077, "Entity not exist")
                val (url, expires) = signedUrl(f, "&thumb=true")
                json(
                    "url" to if (obfuscateThumbnails) encodeTimeFlow(url, now) else url,
                    "obfuscated" to obfuscateThumbnails.takeIf { it },
                    "expires" to expires,
                )
            }
            "POST file/url" -> {
                val urls = j.uris().map { signedUrl(existing(it, File::isFile), "") }
                json("urls" to urls.map { json("url" to it.first) }, "expires" to urls.first().second)
            }
            "PUT share" -> {
                j.uris().forEach(::existing)
                val id = uid().take(8)
                val expires = j["expires"]?.jsonPrimitive?.longOrNull?.let { iso(now + it * 1000) }
                json("id" to id, "url" to "$baseUrl/s/$id", "password" to j.str("password"), "expires" to expires)
            }
            "PUT file/upload" -> {
                val uri = j.str("uri")!!
                val f = file(uri)
                if (f.exists()) fail(40004, "Object existed")
                val id = uid()
                val size = j.str("size")!!.toInt()
                uploads[id] = Upload(f, ByteArray(size), chunkSize, j["last_modified"]?.jsonPrimitive?.longOrNull)
                json("session_id" to id, "chunk_size" to chunkSize, "expires" to now / 1000 + 86_400, "uri" to uri)
            }
            "DELETE file/upload" -> uploads.remove(j.str("id")!!).let { null }
            else -> {
                if (!call.startsWith("POST file/upload/")) fail(404, "Not found")
                val (id, index) = call.split('/').let { it[2] to it[3].toInt() }
                val u = uploads[id] ?: fail(40011, "Upload session expired")
                val start = index * u.chunk
                if (index !in 0 until u.count || raw.size.toLong() != minOf(u.chunk, u.data.size - start)) {
                    fail(40013, "Chunk size mismatch")
                }
                raw.copyInto(u.data, start.toInt())
                u.received += index
                if (u.received.size == u.count && uploads.remove(id) != null) {
                    u.file.parentFile.mkdirs()
                    u.file.writeBytes(u.data)
                    u.modified?.let(u.file::setLastModified)
                }
                null
            }
        }
    }

    private fun list(q: Map<String, String>): JsonObject {
        val dir = existing(q["uri"], File::isDirectory)
        val search = query(q["uri"]!!.substringAfter('?', ""))
        val images = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic")
        val files = if (search.isEmpty()) dir.listFiles()!!.asSequence() else dir.walk().drop(1).filter { f ->
            (search["category"]?.let { it == "image" && f.isFile && f.extension.lowercase() in images } ?: true) &&
                (search["name"]?.let { f.name.contains(it.trim('*', '"'), true) } ?: true)
        }
        val all = files.sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() })).toList()
        val size = q["page_size"]?.toIntOrNull() ?: 100
        val from = q["next_page_token"]?.toIntOrNull() ?: 0
        val next = (from + size).takeIf { it < all.size }?.toString()
        return json(
            "files" to all.drop(from).take(size).map { obj(it) },
            "pagination" to json("page" to 0, "page_size" to size, "is_cursor" to true, "next_token" to next),
        )
    }

    /** Serves a signed content URL: no auth, one `Range: bytes=a-b` / `a-` honoured. */
    private fun content(ex: HttpExchange, path: String, q: Map<String, String>) {
        val expires = q["sign"]?.substringAfterLast(':')?.toLongOrNull() ?: 0
        if (expires < now / 1000 || q["sign"] != "${sign(ex.requestURI.path, expires)}:$expires") fail(40020, "Invalid sign")
        val f = ids[path.split('/')[2]]?.takeIf { it.isFile } ?: fail(40016, "Path not exist")
        val thumb = q["thumb"] == "true"
        val bytes = if (thumb) thumbnail(f) ?: fail(40077, "Entity not exist") else f.readBytes()
        val h = ex.responseHeaders
        h.add("Content-Type", if (thumb) "image/jpeg" else URLConnection.guessContentTypeFromName(f.name) ?: "application/octet-stream")
        h.add("Accept-Ranges", "bytes")
        val r = Regex("bytes=(\\d+)-(\\d*)").matchEntire(ex.requestHeaders.getFirst("Range").orEmpty())?.groupValues
        if (r == null || r[1].toInt() >= bytes.size) return send(ex, 200, bytes)
        val (a, b) = r[1].toInt() to minOf(r[2].toIntOrNull() ?: bytes.size, bytes.size - 1)
        h.add("Content-Range", "bytes $a-$b/${bytes.size}")
        send(ex, 206, bytes.copyOfRange(a, b + 1))
    }

    private fun login(): JsonObject {
        val user = json("id" to "lUpa", "email" to email, "nickname" to email.substringBefore('@'))
        return json("user" to user, "token" to issue(uid()))
    }

    private fun issue(family: String): JsonObject {
        val access = uid() to Token(family, true, now + accessTokenTtlSeconds * 1000)
        val refresh = uid() to Token(family, false, now + 14 * 86_400_000L)
        tokens += listOf(access, refresh)
        return json(
            "access_token" to access.first, "refresh_token" to refresh.first,
            "access_expires" to iso(access.second.expires), "refresh_expires" to iso(refresh.second.expires),
        )
    }

    /** The local file of a `cloudreve://my/...` URI (query dropped, segments decoded and checked). */
    private fun file(uri: String?): File {
        val p = uri?.substringBefore('?')?.removePrefix("cloudreve://") ?: fail(40001, "uri required")
        if (p.substringBefore('/').substringAfter('@') != "my") fail(40016, "Path not exist")
        return p.split('/').drop(1).filter { it.isNotEmpty() }.fold(my) { dir, s ->
            val name = URLDecoder.decode(s.replace("+", "%2B"), Charsets.UTF_8)
            if (name == "." || name == ".." || name.any { it in "\\/:*?\"<>|" }) fail(40052, "Invalid name")
            File(dir, name)
        }
    }

    private fun existing(uri: String?, ok: (File) -> Boolean = File::exists) =
        file(uri).takeIf(ok) ?: fail(40016, "Path not exist")

    private fun idOf(f: File) = Integer.toUnsignedString(f.path.hashCode(), 36).also { ids[it] = f }

    private fun obj(f: File, extended: JsonObject? = null): JsonObject {
        val segments = f.relativeTo(my).invariantSeparatorsPath.split('/').filter { it.isNotEmpty() }
        return json(
            "type" to if (f.isDirectory) 1 else 0, "id" to idOf(f), "name" to if (f == my) "" else f.name,
            "size" to if (f.isDirectory) 0L else f.length(),
            "created_at" to iso(f.lastModified()), "updated_at" to iso(f.lastModified()),
            "path" to "cloudreve://my" + segments.joinToString("") { "/" + enc(it) },
            "metadata" to exifGps(f)?.let { (lat, lon) -> json("exif:latitude" to "$lat", "exif:longitude" to "$lon") },
            "extended_info" to extended,
        )
    }

    /** A content URL signed (HMAC) over its decoded path, valid for an hour, and its expiry. */
    private fun signedUrl(f: File, extra: String): Pair<String, String> {
        val expires = now / 1000 + 3600
        val path = "/api/v4/file/content/${idOf(f)}/0/"
        return "$baseUrl$path${enc(f.name)}?sign=${sign(path + f.name, expires)}%3A$expires$extra" to iso(expires * 1000)
    }

    private fun sign(path: String, expires: Long) = Base64.getUrlEncoder().withoutPadding().encodeToString(
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal("$path:$expires".toByteArray()),
    )

    private fun reply(ex: HttpExchange, code: Int, data: Any?, msg: String = "") {
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        send(ex, 200, json("code" to code, "data" to data, "msg" to msg).toString().toByteArray())
    }

    private fun send(ex: HttpExchange, status: Int, body: ByteArray) {
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.write(body)
    }
}

private fun fail(code: Int, msg: String): Nothing = throw Api(code, msg)

private fun uid() = UUID.randomUUID().toString()

private fun iso(ms: Long) = Instant.ofEpochMilli(ms).toString()

/** A JSON object of the entries whose value is not null or Unit. */
private fun json(vararg entries: Pair<String, Any?>) =
    JsonObject(entries.filter { it.second != null && it.second != Unit }.associate { it.first to js(it.second) })

private fun js(v: Any?): JsonElement = when (v) {
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    else -> JsonArray((v as List<*>).map(::js))
}

/** Percent-encodes like JavaScript's encodeURIComponent. */
private fun enc(s: String) = s.toByteArray().joinToString("") { b ->
    val c = b.toInt().toChar()
    if (b >= 0 && (c.isLetterOrDigit() || c in "-_.!~*'()")) "$c" else "%%%02X".format(b.toInt() and 0xFF)
}

private fun query(s: String?) = s.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
    URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
}

private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.contentOrNull

private fun JsonObject.bool(key: String) = this[key]?.jsonPrimitive?.booleanOrNull == true

private fun JsonObject.uris() = getValue("uris").jsonArray.map { it.jsonPrimitive.content }

/** Latitude and longitude from a JPEG's EXIF GPS tags (APP1 -> TIFF IFD0 -> GPS IFD), or null. */
private fun exifGps(f: File): Pair<Double, Double>? {
    if (f.extension.lowercase() !in setOf("jpg", "jpeg")) return null
    val b = f.inputStream().use { it.readNBytes(1 shl 17) }
    var i = 2
    while (i + 10 < b.size && b[i] == 0xFF.toByte() && b[i + 1] != 0xDA.toByte()) {
        if (b[i + 1] == 0xE1.toByte() && String(b, i + 4, 4) == "Exif") {
            val order = if (b[i + 10] == 'I'.code.toByte()) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN
            return runCatching { gps(ByteBuffer.wrap(b, i + 10, b.size - i - 10).slice().order(order)) }.getOrNull()
        }
        i += 2 + ((b[i + 2].toInt() and 0xFF) shl 8 or (b[i + 3].toInt() and 0xFF))
    }
    return null
}

private fun gps(t: ByteBuffer): Pair<Double, Double>? {
    fun u16(o: Int) = t.getShort(o).toInt() and 0xFFFF
    fun u32(o: Int) = t.getInt(o).toUInt().toDouble()
    fun ifd(o: Int) = (0 until u16(o)).associate { n -> u16(o + 2 + n * 12) to o + 10 + n * 12 }
    val gps = ifd(u32(ifd(u32(4).toInt())[0x8825] ?: return null).toInt())
    fun coord(ref: Int, tag: Int): Double {
        val o = u32(gps.getValue(tag)).toInt()
        val v = (0..2).sumOf { k -> u32(o + 8 * k) / u32(o + 8 * k + 4) / listOf(1.0, 60.0, 3600.0)[k] }
        return if (t.get(gps.getValue(ref)).toInt().toChar() in "SW") -v else v
    }
    return coord(1, 2) to coord(3, 4)
}

/** The image scaled to fit 400x400 (never enlarged) as JPEG bytes, or null if ImageIO cannot read it. */
private fun thumbnail(f: File): ByteArray? {
    val src = ImageIO.read(f) ?: return null
    val s = minOf(1.0, 400.0 / maxOf(src.width, src.height))
    val out = BufferedImage(maxOf(1, (src.width * s).toInt()), maxOf(1, (src.height * s).toInt()), BufferedImage.TYPE_INT_RGB)
    out.createGraphics().apply { drawImage(src, 0, 0, out.width, out.height, Color.WHITE, null); dispose() }
    return ByteArrayOutputStream().also { ImageIO.write(out, "jpg", it) }.toByteArray()
}

/** The encode side of the time-flow string (CLOUDREVE-API.md §9.1) keyed by [nowMs]. */
private fun encodeTimeFlow(url: String, nowMs: Long): String {
    val t = nowMs / 1000
    val d = t.toString().reversed().map { it - '0' }
    val res = StringBuilder()
    "$t|$url".forEachIndexed { pos, c ->
        res.append(c)
        val idx = pos % d.size
        val k = abs(if (pos % 2 == 1) pos + d[idx] * idx else 2 * idx * d[idx] - pos) % res.length
        val last = res.length - 1
        res[last] = res[k].also { res[k] = res[last] }
    }
    return res.toString()
}

/** `--port N --data DIR --email E --password P [--otp CODE] [--obfuscate]`; serves until killed. */
fun main(args: Array<String>) {
    fun opt(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
    val data = File(opt("--data") ?: "stub-data").apply { mkdirs() }
    val email = opt("--email") ?: "admin@example.com"
    val password = opt("--password") ?: "password123"
    val otp = opt("--otp")
    val server = CloudreveStubServer(data, email, password, otp, "--obfuscate" in args)
        .start(opt("--port")?.toInt() ?: 5212)
    println("Cloudreve stand-in server at ${server.baseUrl}")
    println("Account: $email / $password" + otp?.let { " (2FA code $it)" }.orEmpty())
    println("Data folder: ${data.absolutePath}")
    Thread.currentThread().join()
}
