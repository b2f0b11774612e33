/*
 * What an extractor writes its tracks to, and the timestamps of the chunks it reads.
 */
package app.extractor

interface TrackWriter

/** A track writer that drops everything written to it. */
class DiscardingTrackWriter : TrackWriter

interface SeekIndex

interface TrackSink {
  fun track(id: Int, type: Int): TrackWriter

  fun seekMap(seekIndex: SeekIndex)

  fun endTracks()
}

interface TimestampSource {
  fun next(): Boolean

  fun reset()

  fun startTimeUs(): Long

  fun endTimeUs(): Long

  fun adjustTimestamp(timeUs: Long): Long
}
