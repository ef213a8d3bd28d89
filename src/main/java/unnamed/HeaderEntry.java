package unnamed;

/** One HPACK header field; its table size is both lengths plus 32 (RFC 7541 section 4.1). */
public final class HeaderEntry {
    public final ByteData name;
    public final ByteData value;
    public final int size;

    public HeaderEntry(ByteData name, ByteData value) {
        this.name = name;
        this.value = value;
        this.size = name.size() + value.size() + 32;
    }

    public HeaderEntry(String name, String value) {
        this(ByteData.encodeUtf8(name), ByteData.encodeUtf8(value));
    }
}
