package unnamed

/** A mutable boolean cell shared by successive sends. */
class BooleanRef {
    @JvmField var value: Boolean = false
}
