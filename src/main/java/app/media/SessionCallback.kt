/*
 * Declares one callback, release, which takes nothing and returns nothing.
 */
package app.media

interface SessionCallback {
  fun release()
}
