package unnamed;

/**
 * The solver widget behind a Barrier: its side (barrierType, resolved by Barrier.resolveRtl), its
 * margin in px, and whether gone widgets still count.
 */
public class ConstraintHolder extends LayoutWidget {
    public boolean allowsGoneWidget = true;
    public int margin;
    public int barrierType;
}
