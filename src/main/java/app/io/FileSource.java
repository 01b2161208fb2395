/*
 * Wraps a local File to give callers its two path forms and its length, plus ways to open it as a
 * raw stream or as a StreamBody. Instances come only from fromFile's anonymous subclass, because
 * the constructor is private.
 */
package app.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import app.body.FileBody;
import app.body.StreamBody;

public abstract class FileSource {
  public final String absolutePath;
  public final String path;
  /**
   * Captured once at creation, so it can differ from the file's current size.
   */
  public final long length;

  public static FileSource fromFile(final File file) {
    return new FileSource(file.getAbsolutePath(), file.getPath(), file.length()) {

      @Override
      public InputStream openStream() throws FileNotFoundException {
        return new FileInputStream(file);
      }

      @Override
      public StreamBody openBody() throws FileNotFoundException {
        return new FileBody(file);
      }

      @Override
      public boolean isUnreadable() {
        // Checks the file's live state on each call: a directory, a missing file, an unreadable
        // file or a zero-length file all count as unreadable.
        return !file.isFile() || !file.canRead() || file.length() <= 0;
      }
    };
  }

  private FileSource(String absolutePath, String path, long length) {
    this.absolutePath = absolutePath;
    this.path = path;
    this.length = length;
  }

  public abstract InputStream openStream() throws FileNotFoundException;

  public abstract StreamBody openBody() throws FileNotFoundException;

  public abstract boolean isUnreadable();
}
