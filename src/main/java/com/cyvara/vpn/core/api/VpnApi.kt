/*
 * Declares the server's HTTP endpoints for Retrofit as suspend calls. Paths have no leading slash,
 * so they resolve beneath the base URL's path, which matches the /api/v1/ prefix that
 * authRefreshUrl expects. Endpoints typed as JsonElement? are left for callers to decode.
 */
package com.cyvara.vpn.core.api

import com.cyvara.vpn.core.model.AuthRequest
import com.cyvara.vpn.core.model.ConnectRequest
import com.cyvara.vpn.core.model.ConnectResponse
import com.cyvara.vpn.core.model.DisconnectRequest
import com.cyvara.vpn.core.model.EntitlementsResponse
import com.cyvara.vpn.core.model.HeartbeatRequest
import com.cyvara.vpn.core.model.HeartbeatResponse
import com.cyvara.vpn.core.model.MeResponse
import com.cyvara.vpn.core.model.TokenResponse
import com.cyvara.vpn.core.transport.TransportCredentialRequest

import kotlinx.serialization.json.JsonElement

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface VpnApi {
    @POST("auth/login")
    suspend fun login(@Body body: AuthRequest): TokenResponse

    /**
     * Returning Response lets the caller read the status code instead of getting an HttpException
     * on a non-2xx reply.
     */
    @POST("auth/register")
    suspend fun register(@Body body: AuthRequest): Response<Unit>

    @GET("me")
    suspend fun me(): MeResponse

    @GET("me/entitlements")
    suspend fun entitlements(): EntitlementsResponse

    @GET("routing/policy")
    suspend fun routingPolicy(): JsonElement?

    @POST("sessions/connect")
    suspend fun connect(@Body body: ConnectRequest): ConnectResponse

    @POST("sessions/heartbeat")
    suspend fun heartbeat(@Body body: HeartbeatRequest): HeartbeatResponse

    @POST("sessions/disconnect")
    suspend fun disconnect(@Body body: DisconnectRequest)

    /**
     * Uses the same Response wrapping, here with a JSON body that may be absent.
     */
    @POST("sessions/transport-credentials")
    suspend fun transportCredentials(@Body body: TransportCredentialRequest): Response<JsonElement?>

    @GET("referrals/me")
    suspend fun referralMe(): JsonElement?

    @GET("nodes")
    suspend fun nodes(): JsonElement?

    @POST("auth/logout")
    suspend fun logout()
}
