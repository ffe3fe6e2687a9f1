/*
 * Defines the closed set of failures the app raises: network errors with a cause, API errors with
 * a server code, expired authentication and a missing session. Each is a RuntimeException carrying
 * a message.
 */
package com.valrolin.cloudreve.core.common

sealed class CloudreveException(message: String, cause: Throwable? = null) : RuntimeException(message, cause) {
    data class Network(override val message: String, override val cause: Throwable? = null) : CloudreveException(message, cause)
    data class Api(val code: Int, override val message: String) : CloudreveException(message)
    data class Unauthorized(override val message: String = "Authentication expired") : CloudreveException(message)
    data class MissingSession(override val message: String = "No active Cloudreve session") : CloudreveException(message)
}
