/*
 * Writes a value by kind: kind 0 casts it to String and calls writeString, and every other kind
 * casts it to Boolean and calls writeBoolean.
 */
package unnamed;

import java.io.IOException;

public final class TypedValueWriter implements ValueWriterSource {
    public final byte kind;

    public TypedValueWriter(byte kind) {
        this.kind = kind;
    }

    @Override
    public final void write(Object value, Object writer) throws IOException {
        byte kind = this.kind;
        if (kind == 0) {
            ((ValueWriter) writer).writeString((String) value);
        } else if (kind == 1) {
            ((ValueWriter) writer).writeBoolean((Boolean) value);
        } else {
            ((ValueWriter) writer).writeBoolean((Boolean) value);
        }
    }
}
