/*
 * Retrofit endpoint: a suspending GET to checkVersion that returns the raw version response.
 */
package com.obririo.powerinlock.data

import com.obririo.powerinlock.webservices.models.VersionResponse
import retrofit2.Response
import retrofit2.http.GET

interface ApiInterface {
    @GET("checkVersion")
    suspend fun getAppVersionRequest(): Response<VersionResponse>
}
