/*
 * Decodes HPACK-style header data from a buffered byte source: prefixed integers, raw or
 * Huffman-coded strings, and header names looked up by index. Names resolve first against a fixed
 * static table, then against a dynamic table. The dynamic table is an array filled from its end
 * toward index 0, so the newest entry sits just after nextDynamicIndex. insertEntry evicts the
 * oldest entries to stay within the byte budget and doubles the array when slots run out.
 * dynamicTableSize, headerCount and nextDynamicIndex must always change together.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public final class HpackReader {
    /**
     * Entries occupy slots nextDynamicIndex+1 through the last slot, with the oldest entry in the
     * last slot.
     */
    public HeaderEntry[] dynamicTable;
    public int dynamicTableSize;
    public int headerCount;
    public final BufferedInput source;
    /**
     * Byte budget for the dynamic table. A single entry larger than this empties the table instead
     * of being stored.
     */
    public int maxDynamicTableSize = 4096;

    /**
     * Receives every entry passed to insertEntry, even one too large to store.
     */
    public final ArrayList headerList = new ArrayList();
    /**
     * Slot the next insert writes to; 7 is the last slot of the initial eight-slot array.
     */
    public int nextDynamicIndex = 7;

    public HpackReader(ByteSource source) {
        this.source = new BufferedInput(source);
        this.dynamicTable = new HeaderEntry[8];
    }

    public final void insertEntry(HeaderEntry entry) {
        this.headerList.add(entry);
        int entrySize = entry.size;
        int maxSize = this.maxDynamicTableSize;

        // An entry bigger than the whole budget clears every slot and resets all counters.
        if (entrySize > maxSize) {
            Arrays.fill(this.dynamicTable, 0, this.dynamicTable.length, null);
            this.nextDynamicIndex = this.dynamicTable.length - 1;
            this.headerCount = 0;
            this.dynamicTableSize = 0;
            return;
        }
        // Asks for just enough bytes to fit the new entry; e.g. 4000 held plus 200 new against
        // 4096 asks for 104. A non-positive amount evicts nothing.
        evictEntries((this.dynamicTableSize + entrySize) - maxSize);
        int newHeaderCount = this.headerCount + 1;
        HeaderEntry[] currentTable = this.dynamicTable;

        // When the array is full it doubles, and the old entries are copied into its upper half,
        // keeping their order. With 8 slots, the old entries move to slots 8..15 and the next
        // insert goes to slot 7.
        if (newHeaderCount > currentTable.length) {
            HeaderEntry[] grownTable = new HeaderEntry[currentTable.length * 2];
            System.arraycopy(currentTable, 0, grownTable, currentTable.length, currentTable.length);
            // Read before the swap, so this is the old length minus one, the top free slot of the
            // new array.
            this.nextDynamicIndex = this.dynamicTable.length - 1;
            this.dynamicTable = grownTable;
        }

        HeaderEntry[] table = this.dynamicTable;
        int index = this.nextDynamicIndex;
        this.nextDynamicIndex = index - 1;
        table[index] = entry;
        this.headerCount++;
        this.dynamicTableSize += entrySize;
    }

    /**
     * Removes entries from the last (oldest) slot toward the newest until bytesToRecover is used
     * up. It then shifts the surviving entries up by the count removed, so they stay packed
     * against the end, and returns that count.
     */
    public final int evictEntries(int bytesToRecover) {
        int evictedCount = 0;

        if (bytesToRecover > 0) {
            int index = this.dynamicTable.length - 1;
            while (index >= this.nextDynamicIndex && bytesToRecover > 0) {
                int size = this.dynamicTable[index].size;
                bytesToRecover -= size;
                this.dynamicTableSize -= size;
                this.headerCount--;
                evictedCount++;
                index--;
            }
            HeaderEntry[] table = this.dynamicTable;
            int firstIndex = this.nextDynamicIndex;
            System.arraycopy(table, firstIndex + 1, table, firstIndex + 1 + evictedCount, this.headerCount);
            this.nextDynamicIndex += evictedCount;
        }
        return evictedCount;
    }

    /**
     * Decodes a prefixed integer, where prefixMask is the first byte's low-bit mask. If all prefix
     * bits are set, each later byte adds 7 bits, lowest group first, until a byte without its high
     * bit appears. With mask 31, the byte sequence 31, 0x9a, 0x0a gives 31+26=57, then
     * 57+(10<<7)=1337.
     */
    public final int readInt(int firstByte, int prefixMask) throws EOFException {
        int prefix = firstByte & prefixMask;

        if (prefix >= prefixMask) {
            int shift = 0;
            while (true) {
                int byteValue = this.source.readByte() & 0xff;

                if ((byteValue & 128) != 0) {
                    prefixMask += (byteValue & 0x7f) << shift;
                    shift += 7;
                } else {
                    return prefixMask + (byteValue << shift);
                }
            }
        } else {
            return prefix;
        }
    }

    public final ByteData readByteString() throws EOFException {
        BufferedInput bufferedSource = this.source;

        byte firstByte = bufferedSource.readByte();
        // The high bit flags Huffman coding; the low seven bits begin the length, counted in input
        // bytes.
        boolean huffmanEncoded = (firstByte & 0x80) == 128;
        long length = readInt(firstByte & 0xff, 127);
        if (huffmanEncoded) {
            // Huffman-coded string: walk the decoding tree one byte of input at a time
            DataBuffer decoded = new DataBuffer();
            HuffmanNode root = HuffmanTable.root;
            HuffmanNode node = root;
            int accumulator = 0;
            int bitCount = 0;
            for (long read = 0L; read < length; read += 1L) {
                byte next = bufferedSource.readByte();
                accumulator = accumulator << 8 | next & 0xff;
                bitCount += 8;
                while (bitCount >= 8) {
                    HuffmanNode[] children = node.children;
                    // Looks up the next 8 undecoded bits. A leaf may match fewer, so only its
                    // terminalBitCount bits are consumed and the rest are decoded again from the
                    // root.
                    node = children[accumulator >>> bitCount - 8 & 0xff];
                    if (node.children == null) {
                        decoded.writeByte(node.symbol);
                        bitCount -= node.terminalBitCount;
                        node = root;
                        continue;
                    }
                    bitCount -= 8;
                }
            }
            // Fewer than 8 leftover bits are zero-padded on the right and decoded while they form
            // a complete code. Decoding stops at an inner node or at a code longer than the bits
            // left.
            while (bitCount > 0) {
                HuffmanNode[] children = node.children;
                HuffmanNode child = children[accumulator << 8 - bitCount & 0xff];
                int terminalBits = child.terminalBitCount;
                if (child.children != null || terminalBits > bitCount) {
                    break;
                }
                decoded.writeByte(child.symbol);
                bitCount -= terminalBits;
                node = root;
            }
            return decoded.readByteString(decoded.size);
        }
        return bufferedSource.readByteString(length);
    }

    /**
     * The index is zero-based: indexes inside the static table return its name, and larger ones
     * count into the dynamic table starting from the newest entry. The error message shows the
     * index plus one.
     */
    public final ByteData getHeaderName(int index) throws IOException {
        if (index >= 0) {
            HeaderEntry[] staticTable = StaticTable.STATIC_HEADER_TABLE;
            if (index <= staticTable.length - 1) {
                return staticTable[index].name;
            }
        }
        int dynamicIndex = this.nextDynamicIndex + 1 + (index - StaticTable.STATIC_HEADER_TABLE.length);

        if (dynamicIndex >= 0 && dynamicIndex < this.dynamicTable.length) {
            return this.dynamicTable[dynamicIndex].name;
        }
        throw new IOException("Header index too large " + (index + 1));
    }
}
