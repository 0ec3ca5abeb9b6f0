package dd.cardtools;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Test helper: points java.home at a folder whose bin/java only writes the folder it runs in and its arguments to started.txt.
 */
final class FakeJava {

    private FakeJava() {

    }

    static Path install(Path javaHome) throws IOException {
        Path java = Files.createDirectories(javaHome.resolve("bin")).resolve("java");
        Path started = javaHome.resolve("started.txt");
        // Writing to .part and then renaming means awaitStart never reads a half-written file.
        // $PWD records the child's working directory.
        Files.writeString(java, "#!/bin/sh\necho \"$PWD $*\" > " + started + ".part && mv " + started + ".part " + started + "\n");
        java.toFile().setExecutable(true);
        System.setProperty("java.home", javaHome.toString());
        return started;
    }

    static String awaitStart(Path started) throws Exception {
        // Waits up to 600 × 50 ms = 30 s; if the file never appears, readString throws.
        for (int i = 0; i < 600 && !Files.exists(started); i++)
            Thread.sleep(50);
        String line = Files.readString(started).trim();
        Files.delete(started);
        return line;
    }
}
