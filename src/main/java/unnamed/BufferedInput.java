package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;

/** Reads a ByteSource through an 8 KiB buffer, one byte or one byte string at a time. */
public final class BufferedInput {
    private final ByteSource source;
    private final byte[] buffer = new byte[8192];
    private int pos;
    private int limit;

    public BufferedInput(ByteSource source) {
        this.source = source;
    }

    public byte readByte() throws EOFException {
        if (this.pos == this.limit) {
            int count = this.source.read(this.buffer);
            if (count <= 0) {
                throw new EOFException();
            }
            this.pos = 0;
            this.limit = count;
        }
        return this.buffer[this.pos++];
    }

    // Grows with the bytes actually read, so a huge declared length ends in EOFException, not a
    // huge allocation.
    public ByteData readByteString(long byteCount) throws EOFException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream((int) Math.min(byteCount, 8192));
        for (long i = 0; i < byteCount; i++) {
            bytes.write(readByte());
        }
        return new ByteData(bytes.toByteArray());
    }
}
