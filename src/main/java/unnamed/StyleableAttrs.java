package unnamed;

/**
 * Attribute sets read with obtainStyledAttributes (ids in ascending order).
 */
public final class StyleableAttrs {
    // Text-appearance dimensions: resolveThemeDimension reads lineHeight (4), else lineSpacingExtra (2).
    public static final int[] dimensionAttrs = {
            android.R.attr.textSize, android.R.attr.typeface, android.R.attr.lineSpacingExtra,
            android.R.attr.letterSpacing, android.R.attr.lineHeight
    };
}
