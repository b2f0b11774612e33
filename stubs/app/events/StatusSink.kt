/*
 * Stand-in for the hook that the app's script UI sets to hear status messages (a host type); null
 * while no UI listens.
 */
package app.events

interface StatusSink {
  fun send(message: String)
}
