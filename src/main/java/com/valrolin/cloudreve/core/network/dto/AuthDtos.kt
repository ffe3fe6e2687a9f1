package com.valrolin.cloudreve.core.network.dto

import kotlinx.serialization.*

@Serializable
data class LoginRequest(val email: String, val password: String)

@Serializable
data class TwoFactorRequest(val otp: String, @SerialName("session_id") val sessionId: String)

@Serializable
data class RefreshTokenRequest(@SerialName("refresh_token") val refreshToken: String)

@Serializable
data class TokenDto(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String,
)

@Serializable
data class UserDto(val id: String, val email: String? = null, val nickname: String? = null)

@Serializable
data class LoginResponse(val user: UserDto, val token: TokenDto)
