/*
 * Checks that Start copies bin/launcher.jar over the program's launcher.jar and then runs it with
 * java -jar from the program folder, which it finds from java.class.path.
 */
package dd.cardtools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @Test
    void replacesLauncherWithTheOneInBinAndStartsIt(@TempDir Path tmp) throws Exception {
        // Creates program/bin and keeps its parent, the program folder.
        Path program = Files.createDirectories(tmp.resolve("program/bin")).getParent();
        Files.writeString(program.resolve("launcher.jar"), "launcher 1");
        Files.writeString(program.resolve("bin/launcher.jar"), "launcher 2");
        Path started = FakeJava.install(tmp.resolve("jdk"));
        System.setProperty("user.home", tmp.resolve("home").toString());
        System.setProperty("java.class.path", program.resolve("start.jar").toString());

        Start.main(new String[0]);

        assertEquals(program + " -jar " + program.resolve("launcher.jar"), FakeJava.awaitStart(started));
        // The new content proves the copy was made before the launch.
        assertEquals("launcher 2", Files.readString(program.resolve("launcher.jar")));
    }
}
