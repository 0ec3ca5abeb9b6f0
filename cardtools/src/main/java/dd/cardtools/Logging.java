/*
 * Sends every java.util.logging record to ~/.cardtools/cardtools.log as well as to the console, by
 * adding a file handler to the root logger; each call adds one more handler.
 */
package dd.cardtools;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public final class Logging {

    private static final Logger logger = Logger.getLogger(Logging.class.getName());

    private Logging() {

    }

    /**
     * Logs to the console (the JDK's default handler) and to cardtools.log in the user folder ~/.cardtools, which it creates.
     */
    public static void setupLogging() {
        File userDirectory = new File(new File(System.getProperty("user.home")), ".cardtools");
        // The result of mkdirs is ignored; if the folder can't be made, the FileHandler
        // constructor throws and logging stays console-only.
        userDirectory.mkdirs();
        try {
            // Limit 1024 * 1024 bytes with a count of 1 gives one file that FileHandler starts
            // over when full; append=true keeps earlier runs' records until then.
            FileHandler fileHandler = new FileHandler(new File(userDirectory, "cardtools.log").getPath(), 1024 * 1024, 1, true);
            fileHandler.setFormatter(new SimpleFormatter());
            Logger.getLogger("").addHandler(fileHandler);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Exception during setupLogging", ex);
        }
    }
}
