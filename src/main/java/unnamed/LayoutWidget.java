package unnamed;

/**
 * A widget of the constraint layout's solver; helpers resolve their layout against it.
 */
public class LayoutWidget {
}
