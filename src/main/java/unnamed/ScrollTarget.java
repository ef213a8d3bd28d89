package unnamed;

/**
 * Something that scrolls by motion events: whether it can, and the px per scroll unit.
 */
public interface ScrollTarget {
    boolean canScroll();

    float getScrollFactor();
}
