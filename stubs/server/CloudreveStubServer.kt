// Stand-in for a Cloudreve v4 server, for the tests and the README's run command: one account (optional 2FA),
// in-memory tokens, the `cloudreve://my` drive kept in <root>/my, unauthenticated content URLs, ImageIO thumbnails.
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
import javax.imageio.*
import kotlin.math.*
import kotlinx.serialization.json.*

private class Api(val code: Int, msg: String, val data: String? = null) : Exception(msg)

class CloudreveStubServer(
    root: File,
    private val email: String,
    private val password: String,
    private val twoFactorCode: String? = null,
    private val obfuscateThumbnails: Boolean = false,
) {
    var accessTokenTtlSeconds = 3600L
    var chunkSize = 1L shl 20
    val baseUrl get() = "http://127.0.0.1:${server.address.port}"

    private val my = File(root.absoluteFile, "my").apply { mkdirs() }
    private val accessTokens = ConcurrentHashMap<String, Long>()
    private val refreshTokens = ConcurrentHashMap.newKeySet<String>()
    private val uploads = ConcurrentHashMap<String, Pair<File, ByteArray>>()
    private lateinit var server: HttpServer
    private val now get() = System.currentTimeMillis()

    fun start(port: Int = 0) = apply {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { handle(it) }
        server.start()
    }

    fun stop() {
        server.stop(0)
        (server.executor as ExecutorService).shutdownNow()
    }

    private fun handle(ex: HttpExchange) = try {
        val path = ex.requestURI.rawPath.removePrefix("/api/v4/")
        if (path.startsWith("file/content/")) content(ex, path.removePrefix("file/content/"))
        else reply(ex, 0, route(ex, "${ex.requestMethod} $path"))
    } catch (e: Api) {
        reply(ex, e.code, e.data, e.message.orEmpty())
    } catch (e: Exception) {
        reply(ex, 40001, null, "Parameter error: $e")
    } finally {
        ex.close()
    }

    private fun route(ex: HttpExchange, call: String): Any? {
        val uri = ex.requestURI.rawQuery?.let { URLDecoder.decode(it.substringAfter("uri=").substringBefore('&'), Charsets.UTF_8) }
        val raw = ex.requestBody.readBytes()
        val j by lazy { Json.parseToJsonElement(raw.decodeToString()).jsonObject }
        // Ping always answers the fixed version 4.14.0, where a real server reports its own
        // version.
        when (call) {
            "GET site/ping" -> return "4.14.0"
            "POST session/token" -> {
                if (!j.str("email").equals(email, true) || j.str("password") != password) {
                    fail(40080, "Incorrect password or email address")
                }
                if (twoFactorCode == null) return login()
                throw Api(203, "", uid())
            }
            "POST session/token/2fa" -> return if (j.str("otp") == twoFactorCode) login() else fail(40022, "Incorrect OTP code")
            "POST session/token/refresh" -> {
                if (!refreshTokens.remove(j.str("refresh_token"))) fail(40020, "Invalid refresh token")
                return tokens()
            }
            "DELETE session/token" -> return refreshTokens.remove(j.str("refresh_token")).let { null }
        }
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if ((accessTokens[bearer] ?: 0) < now) fail(401, "Login required")
        return when (call) {
            "GET file" -> {
                val dir = existing(uri, File::isDirectory)
                val files = if (uri!!.endsWith("?category=image")) dir.walk().filter { isImage(it) } else dir.listFiles()!!.asSequence()
                json("files" to files.sortedBy { it.name.lowercase() }.map { obj(it) }.toList())
            }
            "POST file/create" -> {
                val f = file(j.str("uri"))
                val folder = j.str("type") == "folder"
                if (f.exists() && (f.isDirectory != folder || j.bool("err_on_conflict"))) fail(40004, "Object existed")
                f.parentFile.mkdirs()
                if (folder) f.mkdir() else f.createNewFile()
                obj(f)
            }
            "DELETE file" -> j.uris().map(::existing).forEach { it.deleteRecursively() }
            "POST file/move" -> {
                val dst = existing(j.str("dst"), File::isDirectory)
                j.uris().map(::existing).forEach { f ->
                    // A copy into its own folder gets a numbered name, as the app's "copy here" expects.
                    val target = if (j.bool("copy") && f.parentFile == dst) generateSequence(1) { it + 1 }
                        .map { File(dst, f.nameWithoutExtension + " ($it)" + f.name.removePrefix(f.nameWithoutExtension)) }
                        .first { !it.exists() } else File(dst, f.name)
                    if (target.exists()) fail(40004, "Object existed")
                    if (j.bool("copy")) f.copyRecursively(target) else check(f.renameTo(target))
                }
            }
            "GET file/info" -> {
                val f = existing(uri)
                // The storage policy name is fixed at Default, where a real server names the
                // policy the file is stored under.
                obj(f, json("storage_policy" to json("name" to "Default"), "storage_used" to f.length()))
            }
            "GET file/thumb" -> {
                val f = existing(uri, ::isImage)
                val url = contentUrl(f) + "?thumb=true"
                json("url" to if (obfuscateThumbnails) encodeTimeFlow(url, now / 1000) else url, "obfuscated" to obfuscateThumbnails)
            }
            "POST file/url" -> json("urls" to j.uris().map { json("url" to contentUrl(existing(it, File::isFile))) })
            "PUT share" -> {
                j.uris().forEach(::existing)
                // The share is never recorded and no route answers /s/ links, so the returned URL
                // opens nothing here, unlike a real share link.
                val id = uid().take(8)
                json("id" to id, "url" to "$baseUrl/s/$id", "password" to j.str("password"))
            }
            "PUT file/upload" -> {
                val f = file(j.str("uri"))
                if (f.exists()) fail(40004, "Object existed")
                val id = uid()
                uploads[id] = f to ByteArray(j.str("size")!!.toInt())
                json("session_id" to id, "chunk_size" to chunkSize, "uri" to j.str("uri"))
            }
            "DELETE file/upload" -> uploads.remove(j.str("id")).let { null }
            else -> {
                if (!call.startsWith("POST file/upload/")) fail(404, "Not found")
                val (id, index) = call.split('/').let { it[2] to it[3].toInt() }
                val (f, data) = uploads[id] ?: fail(40011, "Upload session expired")
                val start = index * chunkSize.toInt()
                if (raw.size != min(chunkSize.toInt(), data.size - start)) fail(40013, "Chunk size mismatch")
                raw.copyInto(data, start)
                if (start + raw.size == data.size) {
                    uploads.remove(id)
                    f.parentFile.mkdirs()
                    f.writeBytes(data)
                }
                null
            }
        }
    }

    private fun content(ex: HttpExchange, path: String) {
        val f = existing("cloudreve://$path", File::isFile)
        val bytes = if (ex.requestURI.rawQuery == "thumb=true") thumbnail(f) else f.readBytes()
        val r = Regex("bytes=(\\d+)-(\\d*)").matchEntire(ex.requestHeaders.getFirst("Range").orEmpty())?.groupValues
        if (r == null || r[1].toInt() >= bytes.size) return send(ex, 200, bytes)
        val (a, b) = r[1].toInt() to min(r[2].toIntOrNull() ?: bytes.size, bytes.size - 1)
        ex.responseHeaders.add("Content-Range", "bytes $a-$b/${bytes.size}")
        send(ex, 206, bytes.copyOfRange(a, b + 1))
    }

    // The user id is fixed at lUpa for any account, unlike a real server, which returns the
    // account's own id.
    private fun login() = json("user" to json("id" to "lUpa"), "token" to tokens())

    private fun tokens(): JsonObject {
        val access = uid().also { accessTokens[it] = now + accessTokenTtlSeconds * 1000 }
        return json("access_token" to access, "refresh_token" to uid().also { refreshTokens += it })
    }

    private fun file(uri: String?): File {
        val segments = uri!!.substringBefore('?').removePrefix("cloudreve://").split('/').filter { it.isNotEmpty() }
        if (segments.firstOrNull() != "my") fail(40016, "Path not exist")
        return segments.drop(1).fold(my) { dir, s ->
            val name = URLDecoder.decode(s.replace("+", "%2B"), Charsets.UTF_8)
            if (name == "." || name == "..") fail(40052, "Invalid name")
            File(dir, name)
        }
    }

    private fun existing(uri: String?, ok: (File) -> Boolean = File::exists) = file(uri).takeIf(ok) ?: fail(40016, "Path not exist")

    private fun path(f: File) = "my" + f.relativeTo(my).invariantSeparatorsPath.split('/').joinToString("") { "/" + enc(it) }

    private fun contentUrl(f: File) = "$baseUrl/api/v4/file/content/${path(f)}"

    private fun obj(f: File, extended: JsonObject? = null): JsonObject {
        val time = Instant.ofEpochMilli(f.lastModified()).toString()
        return json(
            "type" to if (f.isDirectory) 1 else 0, "name" to f.name, "size" to f.length(), "created_at" to time,
            "updated_at" to time, "path" to "cloudreve://" + path(f), "extended_info" to extended,
            "metadata" to exifGps(f)?.let { (lat, lon) -> json("exif:latitude" to "$lat", "exif:longitude" to "$lon") },
        )
    }

    private fun reply(ex: HttpExchange, code: Int, data: Any?, msg: String = "") {
        ex.responseHeaders.add("Content-Type", "application/json")
        send(ex, 200, json("code" to code, "data" to data, "msg" to msg).toString().toByteArray())
    }

    private fun send(ex: HttpExchange, status: Int, body: ByteArray) {
        ex.sendResponseHeaders(status, body.size.toLong())
        ex.responseBody.write(body)
    }
}

private fun fail(code: Int, msg: String): Nothing = throw Api(code, msg)

private fun uid() = UUID.randomUUID().toString()

private fun isImage(f: File) = f.isFile && ImageIO.getImageReadersBySuffix(f.extension.lowercase()).hasNext()

private fun json(vararg entries: Pair<String, Any?>): JsonObject =
    JsonObject(entries.filter { it.second != null && it.second != Unit }.associate { it.first to js(it.second) })

private fun js(v: Any?): JsonElement = when (v) {
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    else -> JsonArray((v as List<*>).map(::js))
}

private fun enc(s: String) = URLEncoder.encode(s, Charsets.UTF_8).replace("+", "%20")

private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.contentOrNull

private fun JsonObject.bool(key: String) = this[key]?.jsonPrimitive?.booleanOrNull == true

private fun JsonObject.uris() = getValue("uris").jsonArray.map { it.jsonPrimitive.content }

/** Latitude and longitude from a JPEG's EXIF GPS tags (TIFF header after "Exif\0\0", IFD0 -> GPS IFD), or null. */
private fun exifGps(f: File) = if (f.extension.lowercase() !in setOf("jpg", "jpeg")) null else runCatching {
    val b = f.inputStream().use { it.readNBytes(1 shl 17) }
    val i = String(b, Charsets.ISO_8859_1).indexOf("Exif\u0000\u0000").also { check(it >= 0) } + 6
    val order = if (b[i] == 'I'.code.toByte()) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN
    val t = ByteBuffer.wrap(b, i, b.size - i).slice().order(order)
    fun u16(o: Int) = t.getShort(o).toInt() and 0xFFFF
    fun u32(o: Int) = t.getInt(o).toUInt().toDouble()
    fun ifd(o: Int) = (0 until u16(o)).associate { n -> u16(o + 2 + n * 12) to o + 10 + n * 12 }
    val gps = ifd(u32(ifd(u32(4).toInt()).getValue(0x8825)).toInt())
    fun coord(ref: Int, tag: Int): Double {
        val o = u32(gps.getValue(tag)).toInt()
        val v = (0..2).sumOf { k -> u32(o + 8 * k) / u32(o + 8 * k + 4) / 60.0.pow(k) }
        return if (t.get(gps.getValue(ref)).toInt().toChar() in "SW") -v else v
    }
    coord(1, 2) to coord(3, 4)
}.getOrNull()

private fun thumbnail(f: File): ByteArray {
    val src = ImageIO.read(f) ?: fail(40077, "Entity not exist")
    val s = min(1.0, 400.0 / max(src.width, src.height))
    val out = BufferedImage(max(1, (src.width * s).toInt()), max(1, (src.height * s).toInt()), BufferedImage.TYPE_INT_RGB)
    out.createGraphics().drawImage(src, 0, 0, out.width, out.height, Color.WHITE, null)
    return ByteArrayOutputStream().also { ImageIO.write(out, "jpg", it) }.toByteArray()
}

/** The time-flow encoding (CLOUDREVE-API.md 9.1) of url with the clock [t] in seconds. */
private fun encodeTimeFlow(url: String, t: Long): String {
    val d = t.toString().reversed().map { it - '0' }
    val res = StringBuilder()
    "$t|$url".forEachIndexed { pos, c ->
        res.append(c)
        val idx = pos % d.size
        val k = abs(if (pos % 2 == 1) pos + d[idx] * idx else 2 * idx * d[idx] - pos) % res.length
        res[pos] = res[k].also { res[k] = res[pos] }
    }
    return res.toString()
}

fun main(args: Array<String>) {
    fun opt(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args[it + 1] }
    val data = File(opt("--data") ?: "stub-data")
    val email = opt("--email") ?: "admin@example.com"
    val password = opt("--password") ?: "password123"
    val server = CloudreveStubServer(data, email, password, opt("--otp"), "--obfuscate" in args).start(opt("--port")?.toInt() ?: 5212)
    println("Cloudreve stand-in server at ${server.baseUrl}\nAccount: $email / $password\nData folder: ${data.absolutePath}")
    Thread.currentThread().join()
}
