/*
 * Stand-in for the engine's platform handle (a host type, not rebuilt): it has no members.
 */
package io.flutter.plugin.platform

class PlatformHandle
