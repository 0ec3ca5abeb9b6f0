/*
 * Checks Manifest two ways: Launcher.main's publisher options (-m writes manifest.xml and
 * manifest.xml.bin for bin/, -cdbin compiles settings), and the comparisons compose and
 * composeOld. Both tests share one temporary program folder set once, so files from one stay for
 * the other; they use separate folders, bin/ and data/.
 */
package dd.cardtools.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dd.cardtools.SimpleFileSystem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ManifestTest {
  private static Path program;

  @BeforeAll
  static void programFolder() throws IOException {
    program = Files.createTempDirectory("program");
    // The launcher takes the program folder from the folder of launcher.jar on the class path.
    System.setProperty("java.class.path", program.resolve("launcher.jar").toString());
    // Keeps user files inside the temporary folder.
    System.setProperty("user.home", program.resolve("home").toString());
  }

  private static void write(String locator, String text) throws IOException {
    Files.createDirectories(program.resolve(locator).getParent());
    Files.writeString(program.resolve(locator), text);
  }

  /**
   * Items are compared by path only; lengths and CRCs are checked through which paths appear.
   */
  private static List<String> paths(List<Item> items) {
    return items.stream().map(Item::getPath).collect(Collectors.toList());
  }

  @Test
  void publisherWritesTheManifestOfBinWithoutUserFoldersAndCompilesSettings() throws Exception {
    write("bin/game.jar", "game");
    // local/ and cache/ under bin are user folders and must not reach the manifest.
    write("bin/local/config.xml", "<config/>");
    write("bin/cache/images_a.jpg_1", "cached");
    write("bin/settings.xml", "<settings name=\"Cards\" main_class=\"x.Game\"/>");

    Launcher.main(new String[] {"-m"});
    Manifest xml = new Manifest();
    xml.load("manifest.xml");
    Manifest bin = new Manifest();
    bin.load("manifest.xml.bin");
    // An empty manifest composed with xml lists all of xml's items; sorting removes dependence on
    // scan order.
    assertEquals(List.of("/bin/game.jar", "/bin/settings.xml"), paths(new Manifest().compose(xml)).stream().sorted().collect(Collectors.toList()));
    // Empty in both directions means the XML and binary forms hold the same items.
    assertTrue(xml.compose(bin).isEmpty() && bin.compose(xml).isEmpty());

    // -cdbin turns bin/settings.xml into the form that LauncherSettings.load reads.
    Launcher.main(new String[] {"-cdbin"});
    LauncherSettings.getInstance().load();
    assertEquals("Cards", LauncherSettings.getInstance().getName());
    assertEquals("x.Game", LauncherSettings.getInstance().getMainClass());
  }

  @Test
  void composeListsNewAndChangedFilesComparingImagesByLengthAndComposeOldTheRemovedOnes() throws Exception {
    write("data/same.txt", "same");
    write("data/changed.txt", "old");
    write("data/card.jpg", "jpg1");
    write("data/resized.jpg", "jpg");
    write("data/removed.txt", "x");
    Manifest local = new Manifest();
    local.create("data");
    // The real CRC of same.txt, so its remote entry matches exactly.
    long crc = SimpleFileSystem.getInstance().getCRC32(program.resolve("data/same.txt").toFile());
    write("remote.xml", "<manifest>"
        + "<item path=\"/data/same.txt\" length=\"4\" crc=\"" + crc + "\"/>"
        + "<item path=\"/data/changed.txt\" length=\"3\" crc=\"1\"/>"
        + "<item path=\"/data/card.jpg\" length=\"4\" crc=\"1\"/>"
        + "<item path=\"/data/resized.jpg\" length=\"5\" crc=\"0\"/>"
        + "<item path=\"/data/new.txt\" length=\"1\" crc=\"1\"/></manifest>");
    Manifest remote = new Manifest();
    remote.load("remote.xml");

    // changed.txt has the same length but a wrong CRC; card.jpg has a wrong CRC but the right
    // length, and images compare by length only, so it isn't listed; resized.jpg is 3 bytes, not
    // 5; new.txt has no local copy. The order follows the remote manifest.
    assertEquals(List.of("/data/changed.txt", "/data/resized.jpg", "/data/new.txt"), paths(local.compose(remote)));
    // removed.txt exists only locally, so composeOld alone lists it.
    assertEquals(List.of("/data/removed.txt"), paths(local.composeOld(remote)));
  }
}
