/*
 * Types the failures of the local-topics lookup and logs errors at warning level under the
 * "flipboard" tag.
 */
package app.location

import android.util.Log

/** Why local topics could not be had; errorString is what the logs and usage events say. */
enum class LocationErrorType(val errorString: String) {
    LOCATION_RETRIEVAL_TIMEOUT("location_retrieval_timeout"),
    LOCATION_SETTINGS_UNRESOLVED("location_settings_unresolved"),
    NEARBY_REQUEST_FAILED("nearby_request_failed")
}

/**
 * The exception's message is the type's errorString, and the underlying failure is kept as its
 * cause.
 */
class LocationError(val type: LocationErrorType, cause: Throwable) : Exception(type.errorString, cause)

object ErrorLogger {
    fun log(error: Throwable, message: String) {
        // Logged as a warning with the stack trace of the error.
        Log.w("flipboard", message, error)
    }
}
