package unnamed;

import java.util.Arrays;

/** A growable byte buffer, written at its end and read from its front. */
public final class DataBuffer {
    private byte[] bytes = new byte[32];
    private int start;
    public long size;

    public void writeByte(int b) {
        int end = this.start + (int) this.size;
        if (end == this.bytes.length) {
            this.bytes = Arrays.copyOf(this.bytes, this.bytes.length * 2);
        }
        this.bytes[end] = (byte) b;
        this.size++;
    }

    public ByteData readByteString(long byteCount) {
        ByteData result = new ByteData(Arrays.copyOfRange(this.bytes, this.start, this.start + (int) byteCount));
        this.start += (int) byteCount;
        this.size -= byteCount;
        return result;
    }
}
