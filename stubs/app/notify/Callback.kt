/*
 * Stand-in for the hook that the app's script UI sets to be told of a change (a host type); null while
 * no UI listens.
 */
package app.notify

interface Callback {
  fun trigger()
}
