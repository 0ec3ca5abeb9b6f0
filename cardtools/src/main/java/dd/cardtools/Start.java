/*
 * Entry point that makes sure a launcher jar is in place and then starts it in a separate JVM.
 * Under jpackage or Web Start it fills the per-user app directory from the program directory,
 * downloading any file not found locally, and runs the launcher from there. Otherwise it replaces
 * launcher.jar in the program directory with bin/launcher.jar when the two differ, then runs it.
 * Any Throwable is logged rather than rethrown.
 */
package dd.cardtools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Start {

    private static final Logger logger = Logger.getLogger(Start.class.getName());

    private Start() {

    }

    public static void main(String[] args) {
        try {
            Logging.setupLogging();

            SimpleFileSystem sfs = SimpleFileSystem.getInstance();

            if (sfs.isJpackage() || sfs.isJWS()) {
                File localDir = sfs.getAppFile("bin/local");
                if (!localDir.exists()) {
                    logger.info(String.format("Creating %s", localDir.getAbsoluteFile().getCanonicalPath()));
                    // Created before copying because the last copy below writes into bin/local.
                    localDir.mkdirs();
                }
                // Each call acts only when its target is missing, so files already in the app
                // directory are never overwritten. Source and target names may differ, e.g.
                // launcher.bin becomes launcher.jar, and the third argument is the path used when
                // downloading.
                copyToApp(sfs, "start.jar", "start.jar", "bin/start.jar");
                copyToApp(sfs, "launcher.bin", "launcher.jar", "bin/launcher.jar");
                copyToApp(sfs, "config.xml", "config.xml", "config.xml");
                copyToApp(sfs, "bin/settings.xml.bin", "bin/settings.xml.bin", "bin/settings.xml.bin");
                copyToApp(sfs, "bin/mLotro.png", "bin/mLotro.png", "bin/mLotro.png");
                copyToApp(sfs, "bin/local/config.xml", "bin/local/config.xml", "local_config.xml");
                sfs.runProcess(sfs.getAppDirectory(), "launcher.jar");
                // Only the Web Start case exits explicitly once the launcher process has been
                // started.
                if (sfs.isJWS())
                    System.exit(0);
            } else {
                File currentLauncher = sfs.getProgramFile("launcher.jar");
                File updatedLauncher = sfs.getProgramFile("bin/launcher.jar");
                if (updatedLauncher.exists()) {
                    // The length check comes first, so both CRCs are computed only when the sizes
                    // are equal.
                    if (currentLauncher.length() != updatedLauncher.length() || sfs.getCRC32(currentLauncher) != sfs.getCRC32(updatedLauncher)) {
                        Thread.sleep(3000);
                        currentLauncher.delete();
                        sfs.copyFile(updatedLauncher, currentLauncher);
                        // Passing false as ownerOnly marks the file executable for all users, not
                        // just the owner.
                        currentLauncher.setExecutable(true, false);
                    }
                }
                sfs.runProcess(sfs.getProgramDirectory(), "launcher.jar");
            }
        } catch (Throwable ex) {
            logger.log(Level.SEVERE, "Exception during main", ex);
        }
    }

    private static void copyToApp(SimpleFileSystem sfs, String srcLocator, String dstLocator, String url) throws IOException {
        File src = sfs.getProgramFile(srcLocator);
        File dst = sfs.getAppFile(dstLocator);
        if (!dst.exists()) {
            if (src.exists()) {
                logger.info(String.format("Copying %s to %s", src.getAbsolutePath(), dst.getAbsolutePath()));
                sfs.copyFile(src, dst);
            } else {
                // Reached only when the target is missing and there is no local source.
                String address = String.format("https://updates.example/update/%s", url);
                logger.info(String.format("Downloading %s to %s", address, dst.getAbsolutePath()));
                try (InputStream in = new URL(address).openStream()) {
                    Files.copy(in, dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception ex) {
                    // A failed download is logged and not rethrown, so the remaining copies in
                    // main still run.
                    logger.log(Level.SEVERE, "Exception during copyToApp", ex);
                }
            }
            // Applies to copied and downloaded jars alike, once the target has been filled.
            if (dstLocator.endsWith(".jar"))
                dst.setExecutable(true, false);
        }
    }
}
