/*
 * Checks that Start, run from a jpackage layout, copies the program in lib/app to
 * ~/.cardtools/app, renaming launcher.bin to launcher.jar, and then starts that jar from the
 * copy's folder with the java of lib/runtime.
 */
package dd.cardtools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartJpackageTest {

    @Test
    void copiesTheProgramToTheUserAppFolderAndStartsTheLauncherThere(@TempDir Path tmp) throws Exception {
        // a jpackage install: <dir>/lib/app holds the program, <dir>/lib/runtime the Java runtime
        Path program = tmp.resolve("lib/app");
        List<String> files = List.of("start.jar", "launcher.bin", "config.xml", "bin/settings.xml.bin", "bin/mLotro.png", "bin/local/config.xml");
        for (String f : files) {
            Files.createDirectories(program.resolve(f).getParent());
            Files.writeString(program.resolve(f), f);
        }
        // java.home points at lib/runtime, so whatever Start launches runs through the recording
        // script FakeJava writes there.
        Path started = FakeJava.install(tmp.resolve("lib/runtime"));
        System.setProperty("user.home", tmp.resolve("home").toString());
        // The class path entry is how Start finds the program folder: its parent, lib/app.
        System.setProperty("java.class.path", program.resolve("start.jar").toString());

        Start.main(new String[0]);

        Path app = tmp.resolve("home/.cardtools/app");
        assertEquals(app + " -jar " + app.resolve("launcher.jar"), FakeJava.awaitStart(started));
        for (String f : files)
            assertEquals(f, Files.readString(app.resolve(f.equals("launcher.bin") ? "launcher.jar" : f)));
    }
}
