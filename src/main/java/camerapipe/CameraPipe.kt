/*
 * The camera side that hands frames to an image handler: the reader, and the 3A states that tell
 * whether a frame has settled. The camera itself is a device; its caller hands in the reader.
 */
package camerapipe

import camera.CameraFrame

enum class FocusState { INACTIVE, SCANNING, PASSIVE_FOCUSED, LOCKED_FOCUSED, LOCKED_NOT_FOCUSED }

enum class ExposureState { INACTIVE, SEARCHING, CONVERGED, LOCKED }

enum class WhiteBalanceState { INACTIVE, SEARCHING, CONVERGED, LOCKED }

interface FrameReader {
  fun acquireLatestImage(): CameraFrame?
}

interface ImageHandler {
  fun onImageAvailable(reader: FrameReader)
}
