/*
 * Memory-lean map and set for few entries.
 */
package app.collection

import android.util.ArrayMap
import android.util.ArraySet

typealias SmallMap = ArrayMap<Any?, Any?>

typealias SmallSet = ArraySet<Any?>
