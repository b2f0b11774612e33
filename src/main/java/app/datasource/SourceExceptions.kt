/*
 * Failures of a data source.
 */
package app.datasource

import java.io.IOException

/**
 * Keeps the failing HTTP status in responseCode; the message repeats it.
 */
class HttpStatusException(val responseCode: Int) : IOException("Response code: $responseCode")

class SourceReadException(val reason: Int) : IOException("Reason $reason")

class CleartextBlockedException : IOException()

/**
 * Lets a socket failure travel as an IOException with its cause.
 */
class UdpSourceException(cause: Throwable) : IOException(cause)
