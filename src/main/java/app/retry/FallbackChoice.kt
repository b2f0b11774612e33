package app.retry

/** Excludes the fallback [type] for [durationMs]. */
class FallbackChoice(val durationMs: Long, val type: Int)
