package unnamed;

import java.io.IOException;

public final class TypedValueWriter implements ValueWriterSource {
    public final byte kind;

    public TypedValueWriter(byte b) {
        this.kind = b;
    }

    @Override
    public final void write(Object obj, Object obj2) throws IOException {
        byte b = this.kind;
        // Kind 0 writes a string. Any other kind writes a boolean, so 1 and 2 behave the same.
        if (b == 0) {
            ((ValueWriter) obj2).writeString((String) obj);
        } else if (b == 1) {
            ((ValueWriter) obj2).writeBoolean((Boolean) obj);
        } else {
            ((ValueWriter) obj2).writeBoolean((Boolean) obj);
        }
    }
}
