package errors

/** A failure the platform API answered with [code]. */
class SdkException(val code: Int, override val message: String) : Exception(message)
