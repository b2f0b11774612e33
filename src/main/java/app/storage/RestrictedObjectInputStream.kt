/*
 * Deserializes with Java serialization but checks every class descriptor in the stream against a
 * fixed allow-list before resolving it. A stream naming any other class fails with
 * InvalidClassException before any object of that class is built.
 */
package app.storage

import java.io.InputStream
import java.io.InvalidClassException
import java.io.ObjectInputStream
import java.io.ObjectStreamClass

/** Reads only lists of strings and numbers; any other class is refused. */
class RestrictedObjectInputStream(input: InputStream) : ObjectInputStream(input) {
  override fun resolveClass(desc: ObjectStreamClass): Class<*> {
    if (desc.name !in ALLOWED) throw InvalidClassException(desc.name, "Class not allowed")
    return super.resolveClass(desc)
  }

  companion object {
    /**
     * Strings need no entry because the stream writes them as strings and not as objects with a
     * class descriptor. Number is listed because an Integer's descriptor brings its serializable
     * superclass Number with it.
     */
    private val ALLOWED =
      setOf(
        "java.util.ArrayList",
        "java.util.LinkedList",
        "java.util.Arrays\$ArrayList",
        "java.util.Collections\$SingletonList",
        "java.util.Collections\$EmptyList",
        "kotlin.collections.EmptyList",
        "[Ljava.lang.Object;",
        "[Ljava.lang.String;",
        "java.lang.Number",
        "java.lang.Integer",
        "java.lang.Long",
        "java.lang.Short",
        "java.lang.Byte",
        "java.lang.Float",
        "java.lang.Double",
      )
  }
}
