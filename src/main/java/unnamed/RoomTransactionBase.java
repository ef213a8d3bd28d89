/*
 * Abstract subtype of RoomTransactionHelper that adds no members of its own.
 */
package unnamed;

public abstract class RoomTransactionBase extends RoomTransactionHelper {}
