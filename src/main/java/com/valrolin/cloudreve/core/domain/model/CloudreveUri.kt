package com.valrolin.cloudreve.core.domain.model

import java.net.*

data class CloudreveUri(val value: String) {
    /** The last path segment, decoded; empty for a root. */
    val name: String
        get() = path.substringAfterLast('/', "").let { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }

    /** The part after the filesystem, without query: "cloudreve://my/a/b" gives "/a/b". */
    private val path: String
        get() = value.substringBefore('?').removePrefix(SCHEME).substringAfter('/', "").let { if (it.isEmpty()) "" else "/$it" }

    val parent: CloudreveUri?
        get() = value.substringBefore('?').trimEnd('/').let { base ->
            if (path.isEmpty()) null else CloudreveUri(base.substringBeforeLast('/'))
        }

    fun child(name: String): CloudreveUri =
        CloudreveUri(value.substringBefore('?').trimEnd('/') + "/" + encodeSegment(name))

    override fun toString(): String = value

    companion object {
        private const val SCHEME = "cloudreve://"
        const val root = "cloudreve://my"
        val Root = CloudreveUri(root)

        fun parse(value: String): CloudreveUri {
            val trimmed = value.trim()
            require(trimmed.startsWith(SCHEME) && trimmed.length > SCHEME.length) { "Not a cloudreve:// URI: $value" }
            return CloudreveUri(trimmed)
        }

        /** Encodes like JavaScript's encodeURIComponent. */
        fun encodeSegment(name: String): String = URLEncoder.encode(name, "UTF-8")
            .replace("+", "%20").replace("%21", "!").replace("%27", "'")
            .replace("%28", "(").replace("%29", ")").replace("%7E", "~")
    }
}
