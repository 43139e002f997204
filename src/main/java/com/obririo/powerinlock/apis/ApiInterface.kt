/*
 * Declares the Retrofit GET request to checkVersion, which returns the raw version response.
 */
package com.obririo.powerinlock.apis

import com.obririo.powerinlock.webservices.models.VersionResponse

import retrofit2.Response
import retrofit2.http.GET

interface ApiInterface {
    @GET("checkVersion")
    suspend fun getAppVersionRequest(): Response<VersionResponse>
}
