/*
 * Builds one shared HTTP stack for the OAuth and Fleet services: a single Moshi instance and a
 * single OkHttp client feed two Retrofit services, so both share one connection pool and one
 * logging interceptor. The base URLs can be replaced by the system properties pelbedex.authBaseUrl
 * and pelbedex.fleetBaseUrl, which are read once, when the object is first touched. Two helper
 * functions build the browser URLs for the login page and for the virtual-key pairing page.
 */
package com.pelbedex.shared.api

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.net.URLEncoder
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object ApiClient {

    const val AUTH_BASE_URL    = "https://fleet-auth.prd.vn.cloud.tesla.com/"
    const val FLEET_BASE_URL   = "https://fleet-api.prd.na.vn.cloud.tesla.com/"
    const val AUDIENCE         = "https://fleet-api.prd.na.vn.cloud.tesla.com"
    const val REDIRECT_URI     = "https://vehicle-app.example/callback"
    const val SCOPES           = "openid offline_access vehicle_device_data vehicle_cmds vehicle_charging_cmds vehicle_location"
    /**
     * Semicolon-separated list of data groups, meant for the endpoints query of the vehicle-data
     * call.
     */
    const val DATA_ENDPOINTS   = "charge_state;climate_state;drive_state;vehicle_state"

    const val APP_DOMAIN       = "vehicle-app.example"

    // ── Credentials ────────────────────────────────────────────────────────
    const val CLIENT_ID     = "YOUR_CLIENT_ID"
    const val CLIENT_SECRET = "YOUR_CLIENT_SECRET"

    /**
     * addLast puts the reflection factory behind Moshi's built-in adapters, so standard types
     * resolve first and Kotlin classes fall back to reflection.
     */
    private val moshi = Moshi.Builder()
        .addLast(KotlinJsonAdapterFactory())
        .build()

    // Only request lines and status codes are logged; bodies and headers carry tokens and the client secret.
    private val okhttp = OkHttpClient.Builder()
        .addInterceptor(HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BASIC
        })
        .build()

    /**
     * Retrofit rejects a base URL whose path lacks a trailing slash, so an override that has a
     * path must end in one or build() throws.
     */
    val authApi: TeslaAuthApi = Retrofit.Builder()
        .baseUrl(System.getProperty("pelbedex.authBaseUrl") ?: AUTH_BASE_URL)
        .client(okhttp)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()
        .create(TeslaAuthApi::class.java)

    val fleetApi: TeslaFleetApi = Retrofit.Builder()
        .baseUrl(System.getProperty("pelbedex.fleetBaseUrl") ?: FLEET_BASE_URL)
        .client(okhttp)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()
        .create(TeslaFleetApi::class.java)

    fun buildAuthUrl(): String {
        // URLEncoder does form encoding, so the redirect's ":" and "/" become %3A and %2F, and the
        // spaces in SCOPES become "+", as in "openid+offline_access".
        val redirect = URLEncoder.encode(REDIRECT_URI, "UTF-8")
        val scope    = URLEncoder.encode(SCOPES, "UTF-8")
        return "${AUTH_BASE_URL}oauth2/v3/authorize" +
                "?client_id=$CLIENT_ID" +
                "&locale=ko-KR" +
                "&prompt=login" +
                "&redirect_uri=$redirect" +
                "&response_type=code" +
                "&scope=$scope"
    }

    /**
     * Tesla's vehicle-side virtual-key pairing URL for this app's domain.
     */
    fun buildVehicleKeyUrl(): String = "https://www.tesla.com/_ak/$APP_DOMAIN"
}
