package unnamed

/** The store is closed: no later state replaces this one. */
object ClosedMarker : ClosedResult(Int.MAX_VALUE)
