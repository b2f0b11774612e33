package camera

/** One camera frame; its caller hands it in, and it is closed once it is no longer kept. */
interface CameraFrame : AutoCloseable {
  fun imageInfo(): Any?

  override fun close()
}
