/*
 * Clamps a Long into min..max; when min exceeds max, min wins.
 */
package numbers

object RangeUtil {
  @JvmStatic fun clamp(value: Long, min: Long, max: Long): Long = maxOf(min, minOf(value, max))
}
