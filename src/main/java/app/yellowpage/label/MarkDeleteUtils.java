/*
 * Keeps the text before the first delete marker, returning null for null input, a missing marker,
 * or a marker at the very start.
 */
package app.yellowpage.label;

public abstract class MarkDeleteUtils
{
  public static String DELETE_MARKER = "MAKR_DELETE";
  
  public static String stripDeleteMarker(String paramString)
  {
    if (paramString == null) {
      return null;
    }
    int i = paramString.indexOf(DELETE_MARKER);
    if (i <= 0) {
      return null;
    }
    return paramString.substring(0, i);
  }
}
