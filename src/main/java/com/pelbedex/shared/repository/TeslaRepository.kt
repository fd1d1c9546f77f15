/*
 * Wraps the authentication and Fleet API clients in suspend functions that return a Result instead
 * of throwing. The token methods run the OAuth code exchange and the token refresh. The vehicle
 * methods take an access token from the caller, send it as a Bearer header and unwrap the response
 * envelope. Commands go to the Fleet API by vehicle id, or, when a relay base URL is given, as a
 * hand-built OkHttp POST keyed by VIN. Every public call passes through call, which turns failures
 * into Result.Error messages but lets cancellation propagate.
 */
package com.pelbedex.shared.repository

import com.pelbedex.shared.api.ApiClient
import com.pelbedex.shared.api.TeslaAuthApi
import com.pelbedex.shared.api.TeslaFleetApi
import com.pelbedex.shared.model.CommandResponse
import com.pelbedex.shared.model.CommandResult
import com.pelbedex.shared.model.TeslaToken
import com.pelbedex.shared.model.TrunkBody
import com.pelbedex.shared.model.Vehicle
import com.pelbedex.shared.model.VehicleData
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TeslaRepository {
    private val auth: TeslaAuthApi = ApiClient.authApi
    private val fleet: TeslaFleetApi = ApiClient.fleetApi
    /**
     * A separate OkHttpClient with default settings, used only for relay requests and not by the
     * Retrofit clients in ApiClient.
     */
    private val relayHttp = OkHttpClient()
    /**
     * Parses the relay's reply into the same CommandResponse envelope whose response field the
     * Fleet calls unwrap.
     */
    private val relayResponseAdapter: JsonAdapter<CommandResponse> = Moshi.Builder()
        .addLast(KotlinJsonAdapterFactory())
        .build()
        .adapter(CommandResponse::class.java)

    suspend fun exchangeCode(code: String): Result<TeslaToken> = call {
        auth.exchangeCode(
            grantType = "authorization_code",
            clientId = ApiClient.CLIENT_ID,
            clientSecret = ApiClient.CLIENT_SECRET,
            code = code,
            redirectUri = ApiClient.REDIRECT_URI,
            audience = ApiClient.AUDIENCE,
        )
    }

    suspend fun refreshToken(refreshToken: String): Result<TeslaToken> = call {
        auth.refreshToken(
            grantType = "refresh_token",
            clientId = ApiClient.CLIENT_ID,
            clientSecret = ApiClient.CLIENT_SECRET,
            refreshToken = refreshToken,
            audience = ApiClient.AUDIENCE,
        )
    }

    suspend fun getVehicles(accessToken: String): Result<List<Vehicle>> = call {
        // No token is stored here; each method builds the header from its argument, so refreshing
        // the token is up to the caller.
        fleet.getVehicles("Bearer $accessToken").response
    }

    /**
     * ApiClient.DATA_ENDPOINTS selects which data sections are requested.
     */
    suspend fun getVehicleData(accessToken: String, vehicleId: Long): Result<VehicleData> = call {
        fleet.getVehicleData(
            "Bearer $accessToken",
            vehicleId,
            ApiClient.DATA_ENDPOINTS,
        ).response
    }

    suspend fun wakeUp(accessToken: String, vehicleId: Long): Result<Vehicle> = call {
        fleet.wakeUp("Bearer $accessToken", vehicleId).response
    }

    /**
     * On the direct path each command maps to its Fleet endpoint by numeric vehicle id, and the
     * envelope's response field becomes the result.
     */
    suspend fun sendCommand(accessToken: String, vehicleId: Long, command: TeslaCommand): Result<CommandResult> = call {
        val h = "Bearer $accessToken"
        when (command) {
            TeslaCommand.LOCK -> fleet.lock(h, vehicleId)
            TeslaCommand.UNLOCK -> fleet.unlock(h, vehicleId)
            TeslaCommand.CLIMATE_ON -> fleet.startClimate(h, vehicleId)
            TeslaCommand.CLIMATE_OFF -> fleet.stopClimate(h, vehicleId)
            TeslaCommand.FRUNK -> fleet.actuateTrunk(h, vehicleId, TrunkBody("front"))
            TeslaCommand.TRUNK -> fleet.actuateTrunk(h, vehicleId, TrunkBody("rear"))
        }.response
    }

    // Goes through the command relay when a base URL is set, otherwise straight to the Fleet API.
    suspend fun sendCommand(
        accessToken: String,
        vehicle: Vehicle,
        command: TeslaCommand,
        commandRelayBaseUrl: String?,
    ): Result<CommandResult> {
        // Null, empty and whitespace-only URLs all end up blank here, so for example " " falls
        // back to the direct Fleet path.
        val relay = commandRelayBaseUrl?.trim().orEmpty()
        return if (relay.isBlank()) {
            sendCommand(accessToken, vehicle.id, command)
        } else {
            // Wrapped in call so relay errors become Result.Error just as direct ones do; the
            // relay path addresses the car by VIN rather than by id.
            call { withContext(Dispatchers.IO) { sendCommandViaRelay(accessToken, vehicle.vin, command, relay) } }
        }
    }

    /**
     * This call blocks on execute(); it runs on Dispatchers.IO, since call keeps the caller's thread
     * and Android refuses network calls on the main thread.
     */
    private fun sendCommandViaRelay(
        accessToken: String,
        vin: String,
        command: TeslaCommand,
        relayBaseUrl: String,
    ): CommandResult {
        // This when and the one in the id-based sendCommand both need a branch for any new
        // command.
        val (path, body) = when (command) {
            TeslaCommand.LOCK -> ("/api/1/vehicles/$vin/command/door_lock" to "{}")
            TeslaCommand.UNLOCK -> ("/api/1/vehicles/$vin/command/door_unlock" to "{}")
            TeslaCommand.CLIMATE_ON -> ("/api/1/vehicles/$vin/command/auto_conditioning_start" to "{}")
            TeslaCommand.CLIMATE_OFF -> ("/api/1/vehicles/$vin/command/auto_conditioning_stop" to "{}")
            // The front and rear trunk share one path and differ only in the which_trunk body.
            TeslaCommand.FRUNK -> ("/api/1/vehicles/$vin/command/actuate_trunk" to """{"which_trunk":"front"}""")
            TeslaCommand.TRUNK -> ("/api/1/vehicles/$vin/command/actuate_trunk" to """{"which_trunk":"rear"}""")
        }

        val request = Request.Builder()
            .url("${relayBaseUrl.trimEnd('/')}$path")
            .header("Authorization", "Bearer $accessToken")
            .header("Content-Type", "application/json")
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()

        // use closes the response even when one of the exceptions below is thrown.
        relayHttp.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            // For example, a 503 with body "busy" becomes IOException "HTTP 503: busy", which call
            // reports as that message.
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}: $raw")
            // fromJson returns null for a literal JSON null; malformed JSON makes Moshi throw
            // instead, and call maps that too.
            val parsed = relayResponseAdapter.fromJson(raw)
                ?: throw IOException("제어 서버 응답을 해석하지 못했습니다.")
            return parsed.response
        }
    }

    // Runs the block and maps any failure to an error message, including the HTTP error body if present.
    // Cancellation is no failure: it is thrown on, so the caller's scope ends as cancelled.
    private suspend fun <T> call(block: suspend () -> T): Result<T> = runCatching { block() }
        .fold(
            onSuccess = { Result.Success(it) },
            onFailure = { e ->
                if (e is CancellationException) throw e
                val msg = if (e is HttpException) {
                    // Reading the error body can itself fail; the message then falls back to
                    // e.message().
                    val raw = runCatching { e.response()?.errorBody()?.string() }.getOrNull()
                    "HTTP ${e.code()}: ${raw ?: e.message()}"
                } else e.message ?: "Unknown error"
                Result.Error(msg)
            },
        )
}
