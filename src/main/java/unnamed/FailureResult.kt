package unnamed

/** The stored value could not be read; collectors get the exception. */
class FailureResult(val exception: Throwable, version: Int) : ClosedResult(version)
