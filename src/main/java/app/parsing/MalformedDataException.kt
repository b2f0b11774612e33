/*
 * An IOException for data that cannot be parsed, with an optional message.
 */
package app.parsing

import java.io.IOException

class MalformedDataException(message: String?) : IOException(message)
