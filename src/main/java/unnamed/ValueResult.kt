package unnamed

/** A stored value as last read or written, with its hash and version. */
class ValueResult(val value: Any?, val hashCode: Int, version: Int) : ClosedResult(version)
