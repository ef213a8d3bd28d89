package unnamed;

/**
 * Base of the font loaders: the Typeface style they load (0 = NORMAL).
 */
public class FontLoaderBase {
    public final int style;

    public FontLoaderBase(int style) {
        this.style = style;
    }
}
