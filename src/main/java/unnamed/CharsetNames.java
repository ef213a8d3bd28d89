package unnamed;

import java.nio.charset.Charset;

import kotlin.text.Charsets;

/**
 * Charset constants.
 */
public final class CharsetNames {
    public static final Charset UTF_8 = Charsets.UTF_8;
}
