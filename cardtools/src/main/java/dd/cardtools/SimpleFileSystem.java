/*
 * A single shared instance, built when the class loads, works out the operating system and how the
 * program was started. It then maps slash-separated locators to files under one of three roots: a
 * per-user directory, the directory holding the launching jar, or an app directory chosen between
 * those two. The constructor's order matters: windows must be set before getLaunchDirectory reads
 * it, and programDirectory must be set before the jpackage test compares against its parent.
 * Beyond path lookup, it loads XNode documents, opens XML files for writing, checksums and copies
 * files, and starts a child Java process that shares this one's console.
 */
package dd.cardtools;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public final class SimpleFileSystem {

    private static final Logger logger = Logger.getLogger(SimpleFileSystem.class.getName());

    private final File userDirectory;

    private final File programDirectory;

    private final boolean windows;

    private final boolean mac;

    /**
     * True when java.home is a bundled runtime sitting beside the program directory; see the
     * constructor.
     */
    private final boolean jpackage;

    private final boolean jws;

    /**
     * Either programDirectory itself or the "app" folder under userDirectory, decided once in the
     * constructor.
     */
    private final File appDirectory;

    /**
     * Eager initialisation runs the constructor at class load, so an IllegalArgumentException from
     * getLaunchDirectory surfaces as a failed class initialisation on the first getInstance call.
     */
    private static final SimpleFileSystem instance = new SimpleFileSystem();

    public static SimpleFileSystem getInstance() {
        return instance;
    }

    private SimpleFileSystem() {
        String osName = System.getProperty("os.name");
        // Windows is matched case-sensitively, while mac is matched after lowercasing, so "Mac OS
        // X" qualifies.
        this.windows = osName.contains("Windows");
        this.mac = osName.toLowerCase().contains("mac");

        userDirectory = new File(new File(System.getProperty("user.home")), ".cardtools");
        // On non-Windows systems this throws when java.class.path is only "start.jar".
        programDirectory = getLaunchDirectory("start.jar");

        String javaHome = System.getProperty("java.home");
        // On macOS the runtime's Home sits three levels below the folder compared, since Home's
        // parents are Contents, then runtime, then that folder; e.g. java.home ending in
        // "X/runtime/Contents/Home" matches when the program directory's parent is X. Elsewhere,
        // java.home (ending in "runtime", or exactly "/app/jre") must itself share a parent with
        // the program directory.
        if (mac)
            this.jpackage = javaHome.endsWith("runtime/Contents/Home") && new File(javaHome).getParentFile().getParentFile().getParentFile().equals(programDirectory.getParentFile());
        else
            this.jpackage = (javaHome.endsWith("runtime") || javaHome.equals("/app/jre")) && new File(javaHome).getParentFile().equals(programDirectory.getParentFile());

        boolean checkJWS = false;
        try {
            // Loading succeeds only when the Web Start API is on the class path, and that alone
            // sets jws.
            Class.forName("javax.jnlp.ServiceManager");
            checkJWS = true;
        } catch (ClassNotFoundException ignored) {
            // ignored
        }
        this.jws = checkJWS;

        appDirectory = (jpackage || jws) ? new File(userDirectory, "app") : programDirectory;

        // programDirectory is guarded against null here because getParentFile can return null.
        logger.info(String.format("SFS: windows %b, mac %b, userDirectory %s, programDirectory %s, jpackage %b, jws %b, appDirectory %s",
                windows, mac, userDirectory.getAbsolutePath(), programDirectory != null ? programDirectory.getAbsolutePath() : "null", jpackage, jws, appDirectory.getAbsolutePath()));
    }

    public File getProgramDirectory() {
        return programDirectory;
    }

    public File getUserDirectory() {
        return userDirectory;
    }

    public boolean isWindows() {
        return windows;
    }

    public boolean isMac() {
        return mac;
    }

    public boolean isJWS() {
        return jws;
    }

    public boolean isJpackage() {
        return jpackage;
    }

    public File getAppDirectory() {
        return appDirectory;
    }

    public File getUserFile(String locator) {
        // On Windows "bin/local" becomes "bin\local"; locators are treated as relative to the
        // root.
        return new File(userDirectory, locator.replace("/", File.separator));
    }

    public File getProgramFile(String locator) {
        return new File(programDirectory, locator.replace("/", File.separator));
    }

    public File getAppFile(String locator) {
        return new File(appDirectory, locator.replace("/", File.separator));
    }

    public File[] getProgramFiles(String locator) {
        // Returns null rather than an empty array when the locator is not a directory or cannot be
        // read.
        return getProgramFile(locator).listFiles();
    }

    public XNode getXMLDocument(File f) throws ParserConfigurationException, SAXException, IOException {
        return XNode.loadFromXML(f);
    }

    public XNode getBINDocument(File f) throws IOException {
        return XNode.loadFromBIN(f);
    }

    public XNode getProgramXMLDocument(String locator) throws ParserConfigurationException, SAXException, IOException {
        return getXMLDocument(getProgramFile(locator));
    }

    public XNode getProgramBINDocument(String locator) throws IOException {
        return getBINDocument(getProgramFile(locator));
    }

    /**
     * A UTF-8 writer that has written the XML declaration; the caller writes the rest and closes it.
     */
    public BufferedWriter beginXMLDocument(File f) throws IOException {
        // FileOutputStream creates or truncates the file; from here the caller owns the writer and
        // must close it.
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8));
        bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        bw.newLine();
        return bw;
    }

    /**
     * Reads in 16 KB chunks; any exception is logged, not thrown, and the checksum of the bytes
     * read so far is returned, so a missing file yields 0.
     */
    public long getCRC32(File f) {
        CRC32 crc = new CRC32();
        try (FileInputStream fis = new FileInputStream(f);
             BufferedInputStream bis = new BufferedInputStream(fis, 16384)) {
            int len;
            byte[] data = new byte[16384];
            while ((len = bis.read(data)) != -1)
                crc.update(data, 0, len);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception during getCRC32", ex);
        }
        return crc.getValue();
    }

    public void copyFile(File src, File dst) throws IOException {
        logger.info(String.format("Copying %s to %s", src.getAbsoluteFile().getCanonicalPath(), dst.getAbsoluteFile().getCanonicalPath()));
        // Overwrites an existing target and carries over file attributes such as timestamps; a
        // missing source throws.
        Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    }

    /**
     * Derives the folder from java.class.path, e.g. "/opt/x/start.jar" gives "/opt/x". On Windows,
     * a bare jar name is taken to mean the working directory holds the jar.
     */
    private File getLaunchDirectory(String myJar) throws IllegalArgumentException {
        String userDir = System.getProperty("user.dir");
        String javaClassPath = System.getProperty("java.class.path");

        if (windows) {
            if (javaClassPath.equals(myJar)) // class path is the bare jar name, so use the working directory
                return new File(userDir);
            else
                return new File(javaClassPath).getParentFile();
        } else {
            if (javaClassPath.equals(myJar))
                throw new IllegalArgumentException(String.format("Provide full path to %s in java arguments (java.class.path=%s)", myJar, javaClassPath));
            else
                return new File(javaClassPath).getParentFile();
        }
    }

    public void runProcess(File runDirectory, String runJar, String... args) throws IOException, IllegalArgumentException {
        String javaHome = System.getProperty("java.home");
        // javaw.exe starts the child without opening a console window on Windows.
        String javaExecutable = windows ? "javaw.exe" : "java";

        ArrayList<String> newArgs = new ArrayList<>();
        newArgs.add(javaHome + File.separator + "bin" + File.separator + javaExecutable);
        if (windows)
            newArgs.add("-Djava.library.path=");
        // Sets the macOS dock label and an icon taken from the app directory.
        if (mac) {
            newArgs.add("-Xdock:name=mLotro");
            newArgs.add(String.format("-Xdock:icon=%s", getAppFile("bin/mLotro.png").getAbsoluteFile().getCanonicalPath()));
        }

        // Extra args go before -jar, so the child JVM reads them as its own options, not as
        // program arguments.
        if (args != null && args.length > 0) {
            for (String arg : args) {
                newArgs.add(arg);
            }
        }

        if (runJar != null) {
            newArgs.add("-jar");
            newArgs.add(new File(runDirectory, runJar).getAbsoluteFile().getCanonicalPath());
        }

        StringBuilder sb = new StringBuilder();
        for (String arg : newArgs) {
            sb.append(arg);
            sb.append(" ");
        }
        // Drops the trailing space; the list always holds at least the java executable, so the
        // length is never zero here.
        sb.setLength(sb.length() - 1);
        logger.info(String.format("Running %s in %s", sb.toString(), runDirectory.getAbsoluteFile().getCanonicalPath()));

        ProcessBuilder pb = new ProcessBuilder(newArgs);
        pb.directory(runDirectory);
        pb.inheritIO();
        // Returns without waiting; the Process handle is discarded and the child writes to this
        // process's console.
        pb.start();
    }
}
