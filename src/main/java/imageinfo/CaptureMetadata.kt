package imageinfo

import camerapipe.ExposureState
import camerapipe.FocusState
import camerapipe.WhiteBalanceState

/** The capture result that came with a frame. */
class CaptureMetadata(val captureResult: Result?) {
  class Result(
    private val af: FocusState,
    private val ae: ExposureState,
    private val awb: WhiteBalanceState,
  ) {
    fun afState() = af

    fun aeState() = ae

    fun awbState() = awb
  }
}
