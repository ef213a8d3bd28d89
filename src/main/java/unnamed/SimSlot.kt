package unnamed

/** An int cell a suspend step writes and reads back (the version of the value being written). */
class SimSlot(@JvmField var value: Int = 0)
