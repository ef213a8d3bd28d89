package unnamed;

/**
 * A value that may be missing: Present holds it, Absent stands for none.
 */
public interface Maybe {
}
