package com.valrolin.cloudreve.core.domain.model

import java.net.*

data class CloudreveUri(val value: String) {
    private val path get() = value.substringBefore('?').trimEnd('/')

    val parent: CloudreveUri?
        get() = if ('/' in path.removePrefix(SCHEME)) CloudreveUri(path.substringBeforeLast('/')) else null

    val name: String
        get() = if (parent == null) "" else URLDecoder.decode(path.substringAfterLast('/').replace("+", "%2B"), "UTF-8")

    fun child(name: String) = CloudreveUri("$path/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20"))

    override fun toString() = value

    companion object {
        private const val SCHEME = "cloudreve://"
        const val root = "cloudreve://my"
        val Root = CloudreveUri(root)

        fun parse(value: String): CloudreveUri = CloudreveUri(value.trim()).also {
            require(it.value.startsWith(SCHEME) && it.value.length > SCHEME.length) { "Not a cloudreve:// URI: $value" }
        }
    }
}
