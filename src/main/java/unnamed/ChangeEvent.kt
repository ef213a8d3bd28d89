package unnamed

/** A notice that the stored value has changed. */
object ChangeEvent
