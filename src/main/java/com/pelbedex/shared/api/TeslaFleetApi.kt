/*
 * Declares the Retrofit service for Fleet API vehicle calls, which ApiClient.fleetApi binds to its
 * base URL. Every method is a suspend function, so callers run it inside a coroutine, and a
 * non-2xx reply raises HttpException instead of returning a body. The token is sent as the
 * Authorization header exactly as given, so any scheme prefix must already be in the string. The
 * Long vehicle id fills the {id} path segment.
 */
package com.pelbedex.shared.api

import com.pelbedex.shared.model.CommandResponse
import com.pelbedex.shared.model.TrunkBody
import com.pelbedex.shared.model.VehicleDataResponse
import com.pelbedex.shared.model.VehicleResponse
import com.pelbedex.shared.model.VehiclesResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface TeslaFleetApi {

    @GET("api/1/vehicles")
    suspend fun getVehicles(
        @Header("Authorization") token: String
    ): VehiclesResponse

    @POST("api/1/vehicles/{id}/wake_up")
    suspend fun wakeUp(
        @Header("Authorization") token: String,
        @Path("id") vehicleId: Long
    ): VehicleResponse

    /**
     * The endpoints value is passed through as one string, for example ApiClient.DATA_ENDPOINTS.
     */
    @GET("api/1/vehicles/{id}/vehicle_data")
    suspend fun getVehicleData(
        @Header("Authorization") token: String,
        @Path("id") vehicleId: Long,
        @Query("endpoints") endpoints: String
    ): VehicleDataResponse

    /**
     * The lock and climate commands send only the id, and each returns a CommandResponse.
     */
    @POST("api/1/vehicles/{id}/command/door_lock")
    suspend fun lock(
        @Header("Authorization") token: String,
        @Path("id") vehicleId: Long
    ): CommandResponse

    @POST("api/1/vehicles/{id}/command/door_unlock")
    suspend fun unlock(
        @Header("Authorization") token: String,
        @Path("id") vehicleId: Long
    ): CommandResponse

    @POST("api/1/vehicles/{id}/command/auto_conditioning_start")
    suspend fun startClimate(
        @Header("Authorization") token: String,
        @Path("id") vehicleId: Long
    ): CommandResponse

    @POST("api/1/vehicles/{id}/command/auto_conditioning_stop")
    suspend fun stopClimate(
        @Header("Authorization") token: String,
        @Path("id") vehicleId: Long
    ): CommandResponse

    /**
     * This is the only command with a payload, and TrunkBody is serialized to JSON by the Moshi
     * converter.
     */
    @POST("api/1/vehicles/{id}/command/actuate_trunk")
    suspend fun actuateTrunk(
        @Header("Authorization") token: String,
        @Path("id") vehicleId: Long,
        @Body body: TrunkBody
    ): CommandResponse
}
