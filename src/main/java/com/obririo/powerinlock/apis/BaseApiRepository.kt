/*
 * Runs a Retrofit call through reflection and turns every outcome into an ApiResponse instead of a
 * thrown exception. safeApiCall suspends its caller and launches a child coroutine on the IO
 * dispatcher in the receiver scope. That coroutine passes the reference and args to
 * callWithRetroResponse and resumes the caller with a Success or a classified Error.
 */
package com.obririo.powerinlock.apis

import com.obririo.powerinlock.common.HttpResponseStatus
import com.obririo.powerinlock.common.extensions.loge

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

import kotlin.reflect.KCallable
import kotlin.reflect.full.callSuspend

import retrofit2.Response

suspend fun <T : Any> CoroutineScope.safeApiCall(
    apiCall: KCallable<Response<T>>,
    args: Any? = null
): ApiResponse<T> {
    // The launched job is a child of the receiver scope, so cancelling that scope cancels the
    // request; each branch below resumes the caller once.
    return suspendCancellableCoroutine { continuation ->
        launch(Dispatchers.IO) {
            try {
                callWithRetroResponse(apiCall, args).apply {
                    if (isSuccessful) {
                        // A successful status with a null body, such as a 204, becomes IOERROR
                        // with that code, because Success needs a non-null payload.
                        if (body() != null) {
                            continuation.resume(ApiResponse.Success(code(), body()!!))
                        } else {
                            continuation.resume(ApiResponse.Error(code(), ApiResponse.ErrorType.IOERROR, IOException("Error occurred during fetch")))
                        }
                    } else {
                        // Only the status matching HttpResponseStatus.UNAUTHORIZED gets its own
                        // type; any other failure code becomes IOERROR with the code in its
                        // message.
                        if (code() == HttpResponseStatus.UNAUTHORIZED.code) {
                            continuation.resume(ApiResponse.Error(code(), ApiResponse.ErrorType.UNAUTHORIZED))
                        } else {
                            continuation.resume(ApiResponse.Error(code(), ApiResponse.ErrorType.IOERROR,
                                IOException("Error occurred during fetching, code=${code()}")
                            ))
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Coroutine cancellation lands here and is reported as TIMEOUT with status -1.
                loge("Timed Out", e)
                continuation.resume(ApiResponse.Error(-1, ApiResponse.ErrorType.TIMEOUT, e))
            } catch (e: Exception) {
                loge("Api Error", e)
                continuation.resume(ApiResponse.Error(-1, ApiResponse.ErrorType.IOERROR, e))
            }
        }
    }
}

/**
 * Calls the suspending [apiCall], spreading a [Pair] or [Triple] in [args] into separate arguments.
 */
suspend fun <T : Any> callWithRetroResponse(apiCall: KCallable<Response<T>>, args: Any?) =
     when(args) {
        is Pair<*, *> -> apiCall.callSuspend(args.first, args.second)
        is Triple<*, *, *> -> apiCall.callSuspend(args.first, args.second, args.third)
        is Any -> apiCall.callSuspend(args)
        else -> apiCall.callSuspend()
    }
