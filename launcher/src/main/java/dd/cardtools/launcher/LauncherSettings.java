/*
 * Singleton holding launcher settings decoded from the binary bin/settings.xml.bin. These are a
 * name, a comma list of directory names that Manifest skips, the name of the class to launch, and
 * lists of ImageInfo and SetInfo built from the image and set elements.
 */
package dd.cardtools.launcher;

import dd.cardtools.SimpleFileSystem;
import dd.cardtools.XNode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public final class LauncherSettings {

  private String name = "mLotro";
  /**
   * Kept comma-terminated so Manifest can match a directory with contains(name + ",").
   */
  private String ignorable = "cache,local,";
  private String mainClass = "dd.cardtools.lotr.LotrPlayer";
  private final ArrayList<ImageInfo> images = new ArrayList<>();
  private final ArrayList<SetInfo> sets = new ArrayList<>();

  private static final LauncherSettings instance = new LauncherSettings();

  public static LauncherSettings getInstance() {
    return instance;
  }

  private LauncherSettings() {
  }

  public void load() throws ParserConfigurationException, SAXException, IOException {
    File f = SimpleFileSystem.getInstance().getProgramFile("bin/settings.xml.bin");
    if (f.exists()) {
      XNode doc = SimpleFileSystem.getInstance().getBINDocument(f);

      if (doc.hasAttribute("name")) {
        name = doc.getAttribute("name");
      }
      if (doc.hasAttribute("ignorable")) {
        ignorable = doc.getAttribute("ignorable");
        // Example: "cache,local" becomes "cache,local," so the last entry matches too.
        if (!ignorable.endsWith(",")) {
          ignorable += ",";
        }
      }
      if (doc.hasAttribute("main_class")) {
        mainClass = doc.getAttribute("main_class");
      }
      // Entries are appended without clearing, so a second load duplicates them.
      for (XNode n : doc.getByTagName("image")) {
        images.add(new ImageInfo(n));
      }
      for (XNode n : doc.getByTagName("set")) {
        sets.add(new SetInfo(n));
      }
    }
  }

  public String getName() {
    return name;
  }

  public String getIgnorable() {
    return ignorable;
  }

  public String getMainClass() {
    return mainClass;
  }

  /**
   * Returns the internal list itself, so changes made by callers are visible here.
   */
  public ArrayList<ImageInfo> getImages() {
    return images;
  }

  public ArrayList<SetInfo> getSets() {
    return sets;
  }

}
