/*
 * Returns 1 for every class; the argument is never consulted.
 */
package app.media;

public abstract class DefaultValueUtils {
  public static int getDefaultVersion(Class clazz) {
    return 1;
  }
}
