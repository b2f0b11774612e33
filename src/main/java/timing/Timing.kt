/*
 * Audio timing: the sample rate and count of a stream, and the mapping of a time to a sample index.
 */
package timing

class FrameTiming(val sampleRate: Int, val sampleCount: Long)

interface TimestampSource {
  fun clampTimestamp(position: Long): Long
}
