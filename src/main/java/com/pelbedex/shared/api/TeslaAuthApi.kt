/*
 * Declares the two token calls for Retrofit. Each @Field becomes one form field of the POST body,
 * and the JSON reply is decoded into TeslaToken. A non-2xx reply makes the suspend call throw
 * HttpException.
 */
package com.pelbedex.shared.api

import com.pelbedex.shared.model.TeslaToken
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * Both grants are form-encoded POSTs to the token endpoint and answer with a new token pair.
 */
interface TeslaAuthApi {

    @FormUrlEncoded
    @POST("oauth2/v3/token")
    suspend fun exchangeCode(
        @Field("grant_type") grantType: String,
        @Field("client_id") clientId: String,
        @Field("client_secret") clientSecret: String,
        @Field("code") code: String,
        @Field("redirect_uri") redirectUri: String,
        @Field("audience") audience: String
    ): TeslaToken

    /**
     * Unlike exchangeCode, this grant sends no redirect_uri.
     */
    @FormUrlEncoded
    @POST("oauth2/v3/token")
    suspend fun refreshToken(
        @Field("grant_type") grantType: String,
        @Field("client_id") clientId: String,
        @Field("client_secret") clientSecret: String,
        @Field("refresh_token") refreshToken: String,
        @Field("audience") audience: String
    ): TeslaToken
}
