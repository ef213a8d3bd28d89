/*
 * Font loader that only passes 0 to its base constructor.
 */
package unnamed;

public final class DefaultFontLoader extends FontLoaderBase {
  public DefaultFontLoader() {
    super(0);
  }
}
