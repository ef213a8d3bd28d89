package unnamed

/** The cached state of a stored value, with the version it was read or written at. */
abstract class ClosedResult(@JvmField val version: Int)
