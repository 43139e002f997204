package com.obririo.powerinlock.apis

/**
 * Represents the outcome of a server call.
 * A data object is presented if the service is successful; in case of failure the
 * error type and exception give a hint of what kind of error occurred.
 * @property[wasSuccessful] represents state of api call
 * @property[statusCode] HTTP status code, or -1 if none was received
 * @property[payload] returned in case of success
 * @property[errorType] an enum value to represent kind of error occurred
 * @property[exception] the cause in case of error
 */
class ApiResponse<out T : Any> private constructor(
    val wasSuccessful: Boolean,
    val statusCode: Int = -1,
    val payload: T?,
    var errorType: ErrorType? = null,
    var exception: Exception? = null
) {
    enum class ErrorType {
        UNAUTHORIZED,
        TIMEOUT,
        IOERROR,
        BAD_TOKEN,
        VALIDATION,
        OTHER
    }

    companion object {
        /**
         * Status code is kept on success too, so 2xx variants stay distinguishable.
         */
        fun <T : Any> Success(statusCode: Int, payload: T): ApiResponse<T> = ApiResponse(
            wasSuccessful = true,
            statusCode = statusCode,
            payload = payload
        )

        /**
         * Payload is always null here; check errorType and exception instead.
         */
        fun <T : Any> Error(
            statusCode: Int,
            errorType: ErrorType,
            exception: Exception? = null
        ): ApiResponse<T> = ApiResponse(
            wasSuccessful = false,
            statusCode = statusCode,
            payload = null,
            errorType = errorType,
            exception = exception
        )

        /**
         * Uses -1 because no HTTP status exists for a missing token.
         */
        fun <T : Any> getBadTokenErrorResponse(): ApiResponse<T> = Error(
            statusCode = -1,
            errorType = ErrorType.BAD_TOKEN,
            exception = Exception("Null Token")
        )
    }

    /**
     * The error form spans two lines because of the embedded newline.
     */
    override fun toString(): String {
        return if (wasSuccessful) {
            "SUCCESS[payload = $payload]"
        } else {
            "ERROR[errorType = $errorType,\n exception = $exception]"
        }
    }
}
