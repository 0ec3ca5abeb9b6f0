/*
 * Set of file Items describing a program tree, kept both as a path-keyed map for lookup and as an
 * ordered list for saving. It is filled by load from an XML or binary manifest, by create from a
 * directory scan, or by add. compose and composeOld then diff two manifests. save writes XML and
 * converts it into a .bin twin.
 */
package dd.cardtools.launcher;

import dd.cardtools.SimpleFileSystem;
import dd.cardtools.XNode;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public final class Manifest {

  private String redirect = null;
  private final HashMap<String, Item> items = new HashMap<>();
  /**
   * With duplicate paths, the map keeps only the last Item but the list keeps every one.
   */
  private final ArrayList<Item> itemslist = new ArrayList<>();

  public String getRedirect() {
    return redirect;
  }

  public void load(String locator) throws ParserConfigurationException, SAXException, IOException {
    items.clear();
    itemslist.clear();
    XNode doc;
    // Only a .xml suffix selects XML parsing; any other locator is read in the binary format.
    if (locator.endsWith(".xml")) {
      doc = SimpleFileSystem.getInstance().getProgramXMLDocument(locator);
    } else {
      doc = SimpleFileSystem.getInstance().getProgramBINDocument(locator);
    }
    if (doc.hasAttribute("redirect")) {
      redirect = doc.getAttribute("redirect");
    } else {
      redirect = null;
    }
    for (XNode n : doc.getByTagName("item")) {
      Item i = new Item(n);
      items.put(i.getPath(), i);
      itemslist.add(i);
    }
  }

  public void save(String locator) throws IOException, ParserConfigurationException, SAXException {
    File f = SimpleFileSystem.getInstance().getProgramFile(locator);
    if (f.exists()) {
      f.delete();
    }
    try (BufferedWriter bw = SimpleFileSystem.getInstance().beginXMLDocument(f)) {
      bw.write("<manifest>");
      bw.newLine();
      for (Item i : itemslist) {
        i.save(bw);
      }
      bw.write("</manifest>");
      bw.newLine();
      bw.flush();
    }
    File fbin = SimpleFileSystem.getInstance().getProgramFile(locator + ".bin");
    // The freshly written XML is parsed again so the .bin carries the same content.
    XNode doc = XNode.loadFromXML(f);
    if (fbin.exists()) {
      fbin.delete();
    }
    doc.saveToBIN(fbin);
  }

  public void create(String locator) {
    items.clear();
    itemslist.clear();
    onDirectory(SimpleFileSystem.getInstance().getProgramFile(locator));
  }

  private void onDirectory(File d) {
    // Ignorable names are matched by directory name at any depth, including the starting
    // directory.
    if (LauncherSettings.getInstance().getIgnorable().contains(d.getName() + ",")) {
      return;
    }
    File[] files = d.listFiles();
    if (files == null) {
      return;
    }
    // Files at each level are added before recursing, so a directory's own files precede those of
    // its subdirectories in the list.
    for (File f : files) {
      if (f.isFile()) {
        Item i = new Item(f);
        items.put(i.getPath(), i);
        itemslist.add(i);
      }
    }
    for (File f : files) {
      if (f.isDirectory()) {
        onDirectory(f);
      }
    }
  }

  public void add(Item i) {
    items.put(i.getPath(), i);
    itemslist.add(i);
  }

  /**
   * Returns the items of updated that are missing here or that differ by Item.hasChanged, in
   * updated's order.
   */
  public ArrayList<Item> compose(Manifest updated) {
    ArrayList<Item> result = new ArrayList<>();
    for (Item i : updated.itemslist) {
      Item o = items.get(i.getPath());
      if (o != null) {
        if (o.hasChanged(i)) {
          result.add(i);
        }
      } else {
        result.add(i);
      }
    }
    return result;
  }

  /**
   * Returns the items here whose path is absent from updated.
   */
  public ArrayList<Item> composeOld(Manifest updated) {
    ArrayList<Item> result = new ArrayList<>();
    for (Item i : itemslist) {
      Item o = updated.items.get(i.getPath());
      if (o == null) {
        result.add(i);
      }
    }
    return result;
  }
}
