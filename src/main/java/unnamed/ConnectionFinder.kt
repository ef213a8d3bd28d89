package unnamed

/** Finds a connection for a call by trying the plans of its source until one connects. */
interface ConnectionFinder {
    fun findConnection(): PooledConnection?

    fun getPlanner(): ConnectionPlanner
}
