/*
 * One end-to-end test drives Launcher against a local HttpServer that serves the files of a
 * folder. It builds a publisher's bin/ and manifest, moves them to the server, lays out an older
 * user program folder, then opens the window again and again. The steps depend on each other's
 * files and run in order: a failed download, a self-update that restarts through start.jar, the
 * full update with deletions, cache cleanup and resized images, and finally clear cache and an
 * offline Ctrl+Start. A shell script set as java.home's bin/java records each process the launcher
 * starts.
 */
package dd.cardtools.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import dd.cardtools.XNode;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The launcher's window and its buttons against an update server on 127.0.0.1, laid out the way a publisher does it.
 * Needs a display with two screens (see the README's test command).
 */
class LauncherTest {
  /**
   * Set by the test and shared with the helpers; awaitStart reads started.
   */
  private static Path program;
  private static Path server;
  private static Path started;

  /**
   * Returns the written path so the caller can keep using it, as for the script it makes
   * executable.
   */
  private static Path write(Path file, String text) throws IOException {
    Files.createDirectories(file.getParent());
    return Files.writeString(file, text);
  }

  /**
   * Writes the XML, then saves its binary form beside it as xml + ".bin"; the XML stays unless the
   * caller deletes it.
   */
  private static void compile(Path xml, String text) throws Exception {
    write(xml, text);
    XNode.loadFromXML(xml.toFile()).saveToBIN(new File(xml + ".bin"));
  }

  /**
   * Polls every 50 ms up to 600 times, about 30 s, then checks once more so a timeout fails with
   * "timed out".
   */
  private static void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
      Thread.sleep(50);
    }
    assertTrue(condition.getAsBoolean(), "timed out");
  }

  /** What the program started: the folder and the arguments that the fake java got. */
  private static String awaitStart() throws Exception {
    // The script writes a part file and moves it into place, so once the file exists it holds the
    // whole line.
    await(() -> Files.exists(started));
    String line = Files.readString(started).trim();
    // Deleting it makes the next awaitStart wait for a new start, not an old one.
    Files.delete(started);
    return line;
  }

  /** Launcher.main, without its ending of the JVM when the window closes. */
  private static Launcher open() throws Exception {
    Launcher.main(new String[0]);
    // The launcher and panel fields are read by reflection; setAccessible is needed to reach them
    // from this test.
    Field field = Launcher.class.getDeclaredField("launcher");
    field.setAccessible(true);
    Launcher launcher = (Launcher) field.get(null);
    // Launcher is its own window listener; removing it keeps a later close from ending the test's
    // JVM.
    launcher.removeWindowListener(launcher);
    return launcher;
  }

  private static LauncherPanel panel(Launcher launcher) throws Exception {
    Field field = Launcher.class.getDeclaredField("panel");
    field.setAccessible(true);
    return (LauncherPanel) field.get(launcher);
  }

  private static void start(Launcher launcher, int modifiers) throws Exception {
    // invokeAndWait runs actionPerformed on the EDT and waits for it; the work it starts may go on
    // elsewhere, so later checks use await. modifiers carries CTRL_MASK for the skip-update case.
    SwingUtilities.invokeAndWait(() -> launcher.actionPerformed(new ActionEvent(launcher, ActionEvent.ACTION_PERFORMED, "Start", modifiers)));
  }

  private static String closeDialog() throws Exception {
    // A one-element array, because the lambda can't assign a local variable.
    JDialog[] dialog = new JDialog[1];
    await(() -> {
      for (Window w : Window.getWindows()) {
        if (w instanceof JDialog && w.isShowing()) {
          dialog[0] = (JDialog) w;
        }
      }
      return dialog[0] != null;
    });
    Thread.sleep(500); // the self-update shows its dialog from another thread than the EDT: let it begin to wait
    // The dialog is expected to be a JOptionPane's, whose pane is its content pane's first
    // component.
    Object message = ((JOptionPane) dialog[0].getContentPane().getComponent(0)).getMessage();
    // Disposing the dialog lets the code waiting on it go on.
    dialog[0].dispose();
    return message.toString();
  }

  @Test
  void windowUpdatesItselfThenTheProgramAndStartsTheGame() throws Exception {
    Path tmp = Files.createTempDirectory("launcher");
    program = tmp.resolve("program");
    server = tmp.resolve("server");
    Path home = tmp.resolve("home");
    System.setProperty("java.class.path", program.resolve("launcher.jar").toString());
    System.setProperty("user.home", home.toString());
    // Port 0 picks a free port, read back for the address.
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    http.createContext("/", exchange -> {
      Path file = server.resolve(exchange.getRequestURI().getPath().substring(1));
      byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
      // A missing file gets 404 with length -1, which means no body.
      exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
      if (body != null) {
        exchange.getResponseBody().write(body);
      }
      exchange.close();
    });
    http.start();
    String address = "http://127.0.0.1:" + http.getAddress().getPort();

    // the publisher: bin/ as the server has it, its manifest under /real, and a root manifest that redirects there
    compile(program.resolve("bin/settings.xml"), "<settings name=\"Test Cards\" main_class=\"test.Game\">"
        + "<image name=\"i\" directory=\"single\" url=\"" + address + "/pic.png\" destination=\"i.jpg\" smaller=\"20\" larger=\"30\"/>"
        + "<set name=\"s\" directory=\"s\" url=\"" + address + "/pic%1.png\" url_length=\"1\" name_length=\"3\" start=\"1\" stop=\"1\" add=\"0\" smaller=\"20\" larger=\"30\"/>"
        + "</settings>");
    // The XML is deleted before the manifest is made, so only the binary settings are listed and
    // served.
    Files.delete(program.resolve("bin/settings.xml"));
    write(program.resolve("bin/launcher.jar"), "launcher 2");
    write(program.resolve("bin/start.jar"), "start 2");
    write(program.resolve("bin/game.jar"), "game");
    write(program.resolve("bin/images/set/1.jpg"), "new image");
    Manifest manifest = new Manifest();
    // Manifest paths are relative to the program folder, so the manifest is made while bin/ is
    // still there and then moved with bin/ under server/real.
    manifest.create("bin");
    manifest.save("manifest.xml");
    Files.createDirectories(server.resolve("real"));
    Files.move(program.resolve("bin"), server.resolve("real/bin"));
    Files.move(program.resolve("manifest.xml.bin"), server.resolve("real/manifest.xml.bin"));
    // The root manifest only redirects to /real, so the full update must follow it.
    compile(server.resolve("manifest.xml"), "<manifest redirect=\"" + address + "/real\"/>");
    ImageIO.write(new BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB), "png", server.resolve("pic.png").toFile());
    // A second copy of the 40×60 PNG for the set entry's URL; the images checked later have height
    // 30 and width 20, the larger and smaller values.
    Files.copy(server.resolve("pic.png"), server.resolve("pic1.png"));

    // the user's program folder, an older version with a cache
    write(program.resolve("config.xml"), "<config server=\"" + address + "\" proxy_type=\"http\" proxy=\"proxy.invalid\""
        + " proxy_port=\"3128\" proxy_user=\"user\" proxy_password=\"secret\"/>");
    // "launcher 1" differs from the server's "launcher 2", so the launcher counts as changed and
    // the self-update runs first.
    write(program.resolve("bin/launcher.jar"), "launcher 1");
    // Local settings match the server's, giving the window its title before any update.
    Files.copy(server.resolve("real/bin/settings.xml.bin"), program.resolve("bin/settings.xml.bin"));
    write(program.resolve("bin/start.jar"), "start 1");
    write(program.resolve("start.jar"), "start 1");
    // Not in the manifest, so the update must delete it, as the empty folder below must go too.
    write(program.resolve("bin/old.txt"), "old");
    write(program.resolve("bin/images/set/1.jpg"), "old");
    // The cache expectations: the entry for the changed images/set/1.jpg goes, stale_100 goes for
    // being 61 days old (over 60), and fresh_100 alone stays.
    write(program.resolve("bin/cache/images_set_1.jpg_100"), "outdated by the update");
    write(program.resolve("bin/cache/stale_100"), "older than 60 days");
    program.resolve("bin/cache/stale_100").toFile().setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(61));
    write(program.resolve("bin/cache/fresh_100"), "kept");
    Files.createDirectories(program.resolve("bin/empty"));

    // a java.home whose bin/java only writes down what it was asked to start
    Path java = write(tmp.resolve("jdk/bin/java"), "#!/bin/sh\necho \"$PWD $*\" > " + tmp + "/part && mv " + tmp + "/part " + tmp + "/started\n");
    // Must be executable for the launcher to run it as java.
    java.toFile().setExecutable(true);
    started = tmp.resolve("started");

    // the window: title from settings, server from config.xml, screens; no screen.txt chooses the default
    Launcher launcher = open();
    LauncherPanel panel = panel(launcher);
    assertEquals("Test Cards", launcher.getTitle());
    assertEquals(address, panel.lblServer.getText());
    // Two screens need a display that has two.
    assertEquals(2, panel.cmbScreens.getItemCount());
    assertEquals(0, panel.cmbScreens.getSelectedIndex());
    // This choice is expected back as index 1 when the window is opened again, and as
    // -screendevice=1 at the game start.
    SwingUtilities.invokeAndWait(() -> panel.cmbScreens.setSelectedIndex(1));
    // config.xml's proxy settings become system properties and an Authenticator; the JDK's default
    // http.nonProxyHosts excludes 127.*, so requests to the local server skip the unresolvable
    // proxy.
    assertEquals("proxy.invalid", System.getProperty("http.proxyHost"));
    assertEquals("3128", System.getProperty("https.proxyPort"));
    assertInstanceOf(LauncherAuthenticator.class, Authenticator.getDefault());
    // Set only now, so just the later starts go through the script.
    System.setProperty("java.home", tmp.resolve("jdk").toString());

    // a download with a wrong CRC stops the update
    Files.writeString(server.resolve("real/bin/launcher.jar"), "launcher X");
    // The server's launcher.jar no longer matches the CRC in the manifest.
    start(launcher, 0);
    await(() -> panel.txtLog.getText().contains("Failed to download every item"));
    assertTrue(panel.txtLog.getText().contains("/bin/launcher.jar...failed (crc)"));
    // A failed download leaves the installed file unchanged.
    assertEquals("launcher 1", Files.readString(program.resolve("bin/launcher.jar")));
    await(() -> panel.cmdStart.isEnabled() && panel.cmbScreens.isEnabled() && panel.cmdClearCache.isEnabled()); // to try again
    // Restores the content the manifest's CRC expects, so the next try succeeds.
    Files.writeString(server.resolve("real/bin/launcher.jar"), "launcher 2");

    // self-update: settings, launcher.jar and start.jar only, then a restart through start.jar; the saved screen is chosen again
    launcher = open();
    // The screen saved by the earlier selection is chosen again.
    assertEquals(1, panel(launcher).cmbScreens.getSelectedIndex());
    start(launcher, 0);
    assertEquals("Launcher has changed and must be restarted now.", closeDialog());
    // The restart runs start.jar from the program folder, not launcher.jar.
    assertEquals(program + " -jar " + program.resolve("start.jar"), awaitStart());
    assertEquals("launcher 2", Files.readString(program.resolve("bin/launcher.jar")));
    assertEquals("start 2", Files.readString(program.resolve("start.jar")));
    // The self-update fetches only launcher, start and settings, not the game.
    assertFalse(Files.exists(program.resolve("bin/game.jar")));

    // the update, through the redirect: downloads, deletions, cache, images, then the game
    launcher = open();
    start(launcher, 0);
    // Expected game command: run from bin with fixed heap options, game.jar on the class path,
    // main_class from settings and the screen index appended.
    String game = program.resolve("bin") + " -Xmx2048m -Xms1024m -cp " + program.resolve("bin/game.jar") + " test.Game -screendevice=";
    assertEquals(game + "1", awaitStart());
    assertEquals("game", Files.readString(program.resolve("bin/game.jar")));
    assertEquals("new image", Files.readString(program.resolve("bin/images/set/1.jpg")));
    assertFalse(Files.exists(program.resolve("bin/old.txt")) || Files.exists(program.resolve("bin/empty")));
    // Only fresh_100 is left, matching the cache expectations above.
    assertEquals("[fresh_100]", Arrays.toString(program.resolve("bin/cache").toFile().list()));
    assertEquals(30, ImageIO.read(program.resolve("bin/images/single/i.jpg").toFile()).getHeight());
    assertEquals(20, ImageIO.read(program.resolve("bin/images/s/001s.jpg").toFile()).getWidth());
    // Linux only: an open descriptor into bin/images would mean an image stream left open.
    for (File fd : new File("/proc/self/fd").listFiles()) { // the resized images are closed
      assertFalse(fd.getCanonicalPath().startsWith(program.resolve("bin/images").toString()), fd.getCanonicalPath());
    }
    assertFalse(Files.exists(program.resolve("temp")));

    // clear cache, and Ctrl+Start skips the update (the server is gone); an empty screen.txt chooses the default
    http.stop(0);
    // An empty screen.txt must fall back to the default screen, 0.
    Files.writeString(home.resolve(".cardtools/screen.txt"), "");
    launcher = open();
    SwingUtilities.invokeAndWait(panel(launcher).cmdClearCache::doClick);
    // The one file deleted is fresh_100, the only entry left after the update.
    assertEquals("Deleted 1 files.", closeDialog());
    assertEquals(0, program.resolve("bin/cache").toFile().list().length);
    // CTRL_MASK skips the update; with the server stopped, any download would fail.
    start(launcher, ActionEvent.CTRL_MASK);
    assertEquals(game + "0", awaitStart());
  }
}
