/*
 * Encodes the standard Base64 alphabet to UTF-8 bytes once, when the class loads, and exposes it
 * as STANDARD.
 */
package unnamed;

public abstract class Base64Alphabet {

  public static final byte[] STANDARD;

  static {
    Base64Defaults instance = Base64Defaults.INSTANCE;
    STANDARD = ByteData.encodeUtf8("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/").data;
    ByteData.encodeUtf8("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_");
  }
}
