/*
 * Immutable record of one set element from the settings document, holding name, directory and url
 * strings plus seven integer attributes. The constructor parses every integer eagerly, so a
 * non-numeric value stops LauncherSettings.load with NumberFormatException.
 */
package dd.cardtools.launcher;

import dd.cardtools.XNode;

public final class SetInfo {
  private final String name;
  private final String directory;
  private final String url;
  private final int urlLength;
  private final int nameLength;
  private final int start;
  private final int stop;
  private final int add;
  private final int smaller;
  private final int larger;

  /**
   * Attributes are read under underscore names such as url_length and name_length, which differ
   * from the field names.
   */
  public SetInfo(XNode n) {
    name = n.getAttribute("name");
    directory = n.getAttribute("directory");
    url = n.getAttribute("url");
    urlLength = Integer.parseInt(n.getAttribute("url_length"));
    nameLength = Integer.parseInt(n.getAttribute("name_length"));
    start = Integer.parseInt(n.getAttribute("start"));
    stop = Integer.parseInt(n.getAttribute("stop"));
    add = Integer.parseInt(n.getAttribute("add"));
    smaller = Integer.parseInt(n.getAttribute("smaller"));
    larger = Integer.parseInt(n.getAttribute("larger"));
  }

  public String getName() {
    return name;
  }

  public String getDirectory() {
    return directory;
  }

  public String getUrl() {
    return url;
  }

  public int getUrlLength() {
    return urlLength;
  }

  public int getNameLength() {
    return nameLength;
  }

  public int getStart() {
    return start;
  }

  public int getStop() {
    return stop;
  }

  public int getAdd() {
    return add;
  }

  public int getSmaller() {
    return smaller;
  }

  public int getLarger() {
    return larger;
  }
  
}
