package unnamed

/** Finds a connection for a call by trying the plans of its source until one connects. */
interface ConnectionFinder {
    fun takeNextResponse(): PooledConnection?

    fun getSource(): ConnectionPlanner
}
