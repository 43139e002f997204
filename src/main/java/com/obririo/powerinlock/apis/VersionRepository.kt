/*
 * Fetches the app version for the given authentication details, either as a suspend call or as an
 * RxJava Single.
 */
package com.obririo.powerinlock.apis

import com.obririo.powerinlock.webservices.models.AuthenticationDetails
import com.obririo.powerinlock.webservices.models.VersionResponse

import io.reactivex.Single

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.rx2.rxSingle

/**
 * rxSingle runs getVersion in its own coroutine scope, which becomes the receiver.
 */
fun getVersionJava(authDetails: AuthenticationDetails): Single<ApiResponse<VersionResponse>> =
    rxSingle { getVersion(authDetails) }

suspend fun CoroutineScope.getVersion(authDetails: AuthenticationDetails): ApiResponse<VersionResponse> {
    return safeApiCall(ApiClient.getApiInterface(authDetails)::getAppVersionRequest)
}
