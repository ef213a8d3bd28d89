/*
 * Decodes RFC 7541 header-block examples and edge cases through HpackReader, calling its
 * lower-level parts directly: prefix integers, string literals and the dynamic table. Inputs are
 * hex strings turned into bytes. Dynamic entries are addressed with 0-based indexes, so the first
 * dynamic slot is 61, one below HPACK's 62.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.*;
import java.util.*;
import org.junit.Test;

/** HPACK decoding through HpackReader, on RFC 7541's examples and edge cases. */
public class HpackReaderTest {
  /**
   * Each pair of hex digits becomes one byte; an odd trailing digit is ignored.
   */
  static HpackReader reader(String hex) {
    byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    return new HpackReader(new ByteSource(bytes));
  }

  /**
   * Reads one string literal and returns it as UTF-8.
   */
  static String str(String hex) throws IOException { return reader(hex).readByteString().utf8(); }

  // C.4.1-C.4.3 on one connection: indexed fields, indexed Huffman literals.
  @Test
  public void decodesRequestSequence() throws IOException {
    HpackReader r = reader("828684418cf1e3c2e5f23a6ba0ab90f4ff" + "828684be5886a8eb10649cbf"
        + "828785bf408825a849e95ba97d7f8925a849e95bb8e8b4bf");
    StringBuilder names = new StringBuilder();
    for (int field = 0; field < 14; field++) {
      int firstByte = r.source.readByte() & 0xff;
      // A set top bit marks an indexed field with a 7-bit index prefix; otherwise the loop reads a
      // 6-bit prefix and treats the field as a literal to be indexed.
      int index = r.readInt(firstByte, firstByte >= 0x80 ? 127 : 63);
      // Index 0 means the name follows as a literal; otherwise the 1-based index is shifted to
      // getHeaderName's 0-based one.
      String name = index == 0 ? r.readByteString().utf8() : r.getHeaderName(index - 1).utf8();
      if (firstByte < 0x80) r.insertEntry(new HeaderEntry(name, r.readByteString().utf8()));
      names.append(name).append(' ');
    }
    assertEquals(":method :scheme :path :authority :method :scheme :path :authority cache-control "
        + ":method :scheme :path :authority custom-key ", names.toString());
    StringBuilder values = new StringBuilder();
    for (Object entry : r.headerList) values.append(((HeaderEntry) entry).value.utf8()).append(' ');
    assertEquals("www.example.com no-cache custom-value ", values.toString());
    // Three dynamic entries totalling 164 bytes.
    assertEquals(List.of(3, 164), List.of(r.headerCount, r.dynamicTableSize));
    assertEquals("custom-key", r.getHeaderName(61).utf8());
  }

  // C.5, 256-byte table: oldest evicted first; a too-large entry empties it; >8 entries grow it.
  @Test
  public void dynamicTableEvictionAndGrowth() throws IOException {
    HpackReader r = reader("");
    r.maxDynamicTableSize = 256;
    r.insertEntry(new HeaderEntry(":status", "302"));
    r.insertEntry(new HeaderEntry("cache-control", "private"));
    r.insertEntry(new HeaderEntry("date", "Mon, 21 Oct 2013 20:13:21 GMT"));
    r.insertEntry(new HeaderEntry("location", "https://www.example.com"));
    r.insertEntry(new HeaderEntry(":status", "307"));
    // Each entry costs name plus value plus 32, giving 42, 52, 65, 63 and 42. The fifth makes 264,
    // over 256, so the first is evicted, leaving 222.
    assertEquals(List.of(4, 222), List.of(r.headerCount, r.dynamicTableSize));
    // Index 61 is the newest entry, so 64 is the oldest one left.
    assertEquals("cache-control", r.getHeaderName(64).utf8());
    // At 3 + 250 + 32 = 285, this entry alone exceeds 256, so everything is evicted and nothing is
    // added.
    r.insertEntry(new HeaderEntry("big", new String(new char[250])));
    assertEquals(List.of(0, 0), List.of(r.headerCount, r.dynamicTableSize));
    // The message gives the 1-based index.
    assertEquals("Header index too large 62", assertThrows(IOException.class, () -> r.getHeaderName(61)).getMessage());
    r.maxDynamicTableSize = 4096;
    for (int i = 0; i < 10; i++) r.insertEntry(new HeaderEntry("h" + i, ""));
    // The newest entry sits at 61 and the oldest at 70.
    assertEquals("h9", r.getHeaderName(61).utf8());
    assertEquals("h0", r.getHeaderName(70).utf8());
  }

  // 5.1 prefix integers; cut short or longer than the input: both fail.
  @Test
  public void prefixIntegers() throws IOException {
    // A first-byte value below the prefix maximum is the integer itself, and no byte is read.
    assertEquals(30, reader("").readInt(30, 31));
    // At the maximum, continuation bytes follow; 00 adds nothing.
    assertEquals(31, reader("00").readInt(31, 31));
    assertEquals(1337, reader("9a0a").readInt(0x1f, 31));
    assertEquals(Integer.MAX_VALUE, reader("80ffffff07").readInt(0x7f, 127));
    for (String hex : new String[] {"7f80", "7f80ffffff07"}) {
      assertThrows(hex, IOException.class, () -> reader(hex).readByteString());
    }
  }

  // 5.2: tail codes decode; padding is dropped (as the code says, any padding).
  @Test
  public void huffmanEdges() throws IOException {
    assertEquals("a", str("811f"));
    assertEquals("000", str("820001"));
    assertEquals("plain", str("05706c61696e"));
    assertEquals("a", str("821fff"));
    assertEquals("a", str("8118"));
  }
}
