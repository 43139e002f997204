package com.obririo.powerinlock.apis

import com.obririo.powerinlock.webservices.PowerInLockWebService
import com.obririo.powerinlock.webservices.models.AuthenticationDetails

object ApiClient {
    /**
     * Built like the web service classes' Retrofit: the base URL from PowerInLockApplication and
     * the device id and bearer token headers from [authDetails].
     */
    fun getApiInterface(authDetails: AuthenticationDetails): ApiInterface {
        val webService = object : PowerInLockWebService() {}
        webService.authenticationDetails = authDetails
        return webService.createRetroFit().create(ApiInterface::class.java)
    }
}
