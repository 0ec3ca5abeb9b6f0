/*
 * Describes one file of the program tree by its path relative to the program directory, its byte
 * length and its CRC32. An Item is built from disk during a scan or from a manifest node, and is
 * written back as an XML item element.
 */
package dd.cardtools.launcher;

import dd.cardtools.SimpleFileSystem;
import dd.cardtools.XNode;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;

public final class Item {
  /**
   * Length of the absolute program directory path. Example: a directory /opt/app (8 chars) turns
   * /opt/app/bin/x.jar into /bin/x.jar, provided the file lies under that directory.
   */
  private static final int cut = SimpleFileSystem.getInstance().getProgramDirectory().getAbsolutePath().length();
  
  private String path;
  private final long length;
  private long crc;
  
  public Item(File f) {
    path = f.getAbsolutePath().substring(cut).replace(File.separatorChar, '/');
    length = f.length();
    // Images skip the CRC, which leaves crc at 0.
    if (!path.endsWith(".jpg") && !path.endsWith(".png")) {
      crc = SimpleFileSystem.getInstance().getCRC32(f);
    }
  }

  public Item(XNode n) {
    path = n.getAttribute("path");
    length = Long.parseLong(n.getAttribute("length"));
    crc = Long.parseLong(n.getAttribute("crc"));
  }
  
  public void save(BufferedWriter bw) throws IOException {
    bw.write("  <item path=\"" + escapeAttribute(path) + "\" length=\"" + length + "\" crc=\"" + crc + "\" />");
    bw.newLine();
  }

  private static String escapeAttribute(String value) {
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public long getLength() {
    return length;
  }

  public long getCRC() {
    return crc;
  }
  
  /**
   * Images are compared only by length, because their CRC is never computed.
   */
  public boolean hasChanged(Item updated) {
    if (path.endsWith(".jpg") || path.endsWith(".png")) {
      return length != updated.length;
    }
    return (length != updated.length) || (crc != updated.crc);
  }
}
