/*
 * Holds a name and a size as public mutable fields, with no checks.
 */
package app.io;

public class FileInfo {
  public String  name;
  public long size;
  
}
