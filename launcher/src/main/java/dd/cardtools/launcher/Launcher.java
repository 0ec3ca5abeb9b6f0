/*
 * Updates the program's files from a remote manifest and then starts the main application as a
 * separate process; run with -m or -cd arguments, it writes a manifest or converts XML files to
 * binary instead and shows no window. Pressing Start runs doUpdate on a new thread. That thread
 * queues each download on the single DownloaderThread and blocks on waitLock until onDownloadEnd
 * wakes it. It then reads the outcome from waitFailed and the downloader's CRC and temp file.
 * Progress and log text reach LauncherPanel through helpers that block on invokeAndWait, so those
 * helpers must never run on the event thread.
 */
package dd.cardtools.launcher;

import dd.cardtools.Logging;
import dd.cardtools.SimpleFileSystem;
import dd.cardtools.XNode;

import java.awt.BorderLayout;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;

/**
 * Launcher window that updates the program files and starts the main application.
 */
public final class Launcher extends JFrame implements WindowListener, ActionListener, DownloadListener {
	private static final Logger logger = Logger.getLogger(Launcher.class.getName());

	private static final long serialVersionUID = 1L;

	/**
	 * Set only by main in window mode; the Start thread calls dispose on it once a process has
	 * been launched.
	 */
	private static Launcher launcher;

	private final LauncherPanel panel;
	private final Downloader downloader;
	private final DownloaderThread thread;
	/**
	 * Monitor shared by the update thread, which waits on it, and the download thread, which
	 * notifies it; waitFailed carries the result of the last download across.
	 */
	private final Object waitLock = new Object();
	private boolean waitFailed;
	/**
	 * Set by exec and execStart before launching, so at most one child process is started per
	 * launcher run.
	 */
	private boolean execFlag;

	/**
	 * Set by doUpdate when the manifest lists a new settings file, launcher.jar or start.jar, and
	 * cleared on every Start click; if any is non-null after the update, start.jar is run instead
	 * of the main class.
	 */
	private Item newSettings = null;
	private Item newLauncher = null;
	private Item newStart = null;

	public Launcher() {
		super(LauncherSettings.getInstance().getName());

		setIconImage(new ImageIcon(getClass().getResource("/icon.png")).getImage());
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		panel = new LauncherPanel();
		panel.lblServer.setText(LauncherConfig.getInstance().getServer());
		panel.cmdStart.addActionListener(this);
		panel.cmdClearCache.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				clearCache();
			}
		});
		// The model and selection are filled before the listener is attached, so loading the saved
		// screen does not immediately write it back to screen.txt.
		loadScreens();
		panel.cmbScreens.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				saveScreenSetting(panel.cmbScreens.getSelectedIndex());
			}
		});

		getContentPane().setLayout(new BorderLayout(5, 5));
		getContentPane().add(panel);

		setResizable(false);
		addWindowListener(this);
		pack();
		setLocationRelativeTo(null);

		// The downloader reports progress and completion back to this window through the
		// DownloadListener callbacks, on the download thread.
		downloader = new Downloader();
		downloader.setDownloadListener(this);

		thread = new DownloaderThread(downloader);
		thread.start();

		setVisible(true);
	}

	public static void main(String[] args) {
		Logging.setupLogging();

		// Nimbus gets a custom control colour before it is installed; if it is missing or fails to
		// load, the default look and feel is kept silently.
		try {
			for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
				if ("Nimbus".equals(info.getName())) {
					UIManager.put("control", new ColorUIResource(204, 192, 171));
					UIManager.setLookAndFeel(info.getClassName());
					break;
				}
			}
		} catch (Exception ex) {
		}

		// SimpleFileSystem must initialise before anything else uses it; an
		// IllegalArgumentException ends the process with status 0.
		try {
			SimpleFileSystem.getInstance();
		} catch (IllegalArgumentException ex) {
			logger.log(Level.SEVERE, "Exception during main (initialization)", ex);
			System.exit(0);
		}

		// Config and settings must be loaded before the window is built, because the constructor
		// reads the title and server name from them.
		try {
			LauncherConfig.getInstance().load();
			LauncherSettings.getInstance().load();
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception during main (loading config and settings)", ex);
			System.exit(0);
		}

		logger.info(String.format("file.encoding %s", System.getProperty("file.encoding")));
		logger.info(String.format("java.class.path %s", System.getProperty("java.class.path")));
		logger.info(String.format("java.home %s", System.getProperty("java.home")));
		logger.info(String.format("java.library.path %s", System.getProperty("java.library.path")));
		logger.info(String.format("java.runtime.name %s", System.getProperty("java.runtime.name")));
		logger.info(String.format("java.vendor %s", System.getProperty("java.vendor")));
		logger.info(String.format("java.vendor.version %s", System.getProperty("java.vendor.version")));
		logger.info(String.format("java.runtime.version %s", System.getProperty("java.runtime.version")));
		logger.info(String.format("java.version %s", System.getProperty("java.version")));
		logger.info(String.format("os.arch %s", System.getProperty("os.arch")));
		logger.info(String.format("os.name %s", System.getProperty("os.name")));
		logger.info(String.format("os.version %s", System.getProperty("os.version")));
		logger.info(String.format("sun.boot.library.path %s", System.getProperty("sun.boot.library.path")));

		String manifestDir = null;
		String compileDir = null;
		// Any argument starting with -m selects manifest mode with the fixed directory "bin". For
		// -cd, the directory follows directly, so "-cdbin/data" gives "bin/data". Both modes can
		// run in one call, manifest first.
		for (String arg : args) {
			if (arg.startsWith("-m")) {
				manifestDir = "bin";
			}
			if (arg.startsWith("-cd")) {
				compileDir = arg.substring(3);
			}
		}

		if (manifestDir == null && compileDir == null) {
			launcher = new Launcher();
		} else {
			if (manifestDir != null) {
				try {
					Manifest mf = new Manifest();
					mf.create(manifestDir);
					mf.save("manifest.xml");
				} catch (Exception ex) {
					logger.log(Level.SEVERE, "Exception during main (creating manifest)", ex);
					System.exit(0);
				}
			}

			if (compileDir != null) {
				try {
					logger.info(String.format("Compile %s", compileDir));
					File[] list = SimpleFileSystem.getInstance().getProgramFiles(compileDir);
					for (File f : list) {
						// Each .xml file is converted to a sibling whose name has ".bin" appended,
						// so cards.xml becomes cards.xml.bin. Any existing output is deleted
						// before writing.
						if (f.isFile() && f.getName().endsWith(".xml")) {
							logger.info(String.format("Compiling %s", f.getName()));
							XNode doc = XNode.loadFromXML(f);
							File dst = SimpleFileSystem.getInstance().getProgramFile(compileDir + "/" + f.getName() + ".bin");
							if (dst.exists()) {
								dst.delete();
							}
							doc.saveToBIN(dst);
						}
					}
				} catch (Exception ex) {
					logger.log(Level.SEVERE, "Exception during main (compiling)", ex);
					System.exit(0);
				}
			}
		}
	}

	@Override
	public void windowOpened(WindowEvent e) {
	}

	@Override
	public void windowIconified(WindowEvent e) {
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
	}

	@Override
	public void windowClosing(WindowEvent e) {
	}

	/**
	 * Reached after the Start thread disposes the window. It stops the download thread, waits up
	 * to 30 seconds for it to finish and then ends the JVM.
	 */
	@Override
	public void windowClosed(WindowEvent e) {
		thread.terminate();
		try {
			thread.join(30000);
		} catch (InterruptedException ex) {
			logger.log(Level.SEVERE, "Interrupted during wait");
		}
		System.exit(0);
	}

	@Override
	public void windowActivated(WindowEvent e) {
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The controls stay disabled while an update runs, so a second click cannot start a
		// parallel update pass.
		panel.cmdStart.setEnabled(false);
		panel.cmbScreens.setEnabled(false);
		panel.cmdClearCache.setEnabled(false);

		newSettings = null;
		newLauncher = null;
		newStart = null;
		// Holding Ctrl while clicking Start skips the update. Because the three fields were just
		// reset, the main application is launched directly.
		final boolean skipUpdate = (e.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK;

		// The update runs on its own thread because doUpdate blocks on waitLock and calls
		// invokeAndWait, which cannot be used from the event thread.
		new Thread() {
			@Override
			public void run() {
				if (skipUpdate || doUpdate()) {
					if (newSettings == null && newLauncher == null && newStart == null) {
						exec();
					} else {
						execStart();
					}
					// Disposing the window fires windowClosed, which shuts the process down after
					// the child has been started.
					launcher.dispose();
				} else {
					// When the update fails, the controls are re-enabled on the event thread so
					// the user can retry.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							panel.cmdStart.setEnabled(true);
							panel.cmbScreens.setEnabled(true);
							panel.cmdClearCache.setEnabled(true);
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Builds a classpath from every jar in bin except start.jar and launcher.jar, joined with the
	 * platform separator. The trailing separator is then cut off, so a.jar and b.jar give
	 * ".../bin/a.jar:.../bin/b.jar" on Unix.
	 */
	private void exec() {
		if (execFlag) {
			return;
		}
		// Downloaded temp files are removed before launching.
		deleteTemp();
		execFlag = true;
		try {
			StringBuilder sb = new StringBuilder();
			File binDir = new File(SimpleFileSystem.getInstance().getProgramDirectory(), "bin");
			File[] binFiles = binDir.listFiles();
			if (binFiles != null && binFiles.length > 0) {
				for (File binFile : binFiles) {
					if (binFile.getName().endsWith(".jar")
							&& !binFile.getName().equals("start.jar")
							&& !binFile.getName().equals("launcher.jar")) {
						sb.append(binFile.getCanonicalPath());
						sb.append(File.pathSeparator);
					}
				}
			}
			sb.setLength(sb.length() - 1);

			String[] args = new String[6];
			// A 32-bit JVM (sun.arch.data.model "32") gets a 1536 MB heap cap, any other gets 2048
			// MB. The selected combo index is passed on, so the second screen becomes
			// "-screendevice=1".
			if ("32".equals(System.getProperty("sun.arch.data.model"))) {
				args[0] = "-Xmx1536m";
			} else {
				args[0] = "-Xmx2048m";
			}
			args[1] = "-Xms1024m";
			args[2] = "-cp";
			args[3] = sb.toString();
			args[4] = LauncherSettings.getInstance().getMainClass();
			args[5] = String.format("-screendevice=%d", panel.cmbScreens.getSelectedIndex());

			SimpleFileSystem.getInstance().runProcess(binDir, null, args);
		} catch (Throwable ex) {
			logger.log(Level.SEVERE, "Exception during exec", ex);
		}
	}

	/**
	 * Used after the launcher's own files have changed. It runs start.jar from the program
	 * directory rather than the main class.
	 */
	private void execStart() {
		if (execFlag) {
			return;
		}
		deleteTemp();
		execFlag = true;
		try {
			SimpleFileSystem.getInstance().runProcess(SimpleFileSystem.getInstance().getProgramDirectory(), "start.jar");
		} catch (Throwable ex) {
			logger.log(Level.SEVERE, "Exception during execStart", ex);
		}
	}

	@Override
	public void onDownloadBegin(String url) {
	}

	/**
	 * Runs on the download thread and updates labels and bars on the event thread. The downloaded
	 * label grows by each chunk length for every URL. The remaining label and both bars change
	 * only for manifest items, not for the manifest itself or absolute http(s) image URLs. For
	 * example, a 400-byte chunk lowers the remaining count by 400.
	 */
	@Override
	public void onDownloadPart(final String url, final long downloaded, final long len) {
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					// Parsing the label text back as a long relies on setDownloaded and
					// setLeftToDownload having written plain numbers into these labels.
					panel.lblDownloaded.setText(String.valueOf(Long.parseLong(
							panel.lblDownloaded.getText()) + len));

					if (!url.equals("/manifest.xml.bin")
							&& !url.startsWith("http://")
							&& !url.startsWith("https://")) {
						panel.lblLeft.setText(String.valueOf(Long.parseLong(
								panel.lblLeft.getText()) - len));
						panel.pbCurrent.setValue((int) downloaded);
						panel.pbTotal.setValue(panel.pbTotal.getValue() + (int) len);
					}
				}
			});
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception during onDownloadPart", ex);
		}
	}

	/**
	 * The result is stored before notifying, so the waiting thread reads this download's outcome
	 * once it wakes.
	 */
	@Override
	public void onDownloadEnd(String url, boolean failed) {
		waitFailed = failed;
		synchronized (waitLock) {
			waitLock.notify();
		}
	}

	/**
	 * The item is queued while waitLock is held. onDownloadEnd cannot notify until wait() releases
	 * the lock, so the wake-up cannot be missed. Returns true when the download failed; an
	 * interrupt is ignored and the last stored result is returned.
	 */
	private boolean waitForFinish(String locator) {
		synchronized (waitLock) {
			thread.addItem(locator);
			try {
				waitLock.wait();
			} catch (InterruptedException ex) {
			}
		}
		return waitFailed;
	}

	/**
	 * Same as the other overload, but fetches from an explicit URL and stores the file under the
	 * given locator.
	 */
	private boolean waitForFinish(String url, String locator) {
		synchronized (waitLock) {
			thread.addItem(url, locator);
			try {
				waitLock.wait();
			} catch (InterruptedException ex) {
			}
		}
		return waitFailed;
	}

	/**
	 * Moves a downloaded temp file to the item's program path. A missing temp file counts as
	 * success, because image items have already been moved during the download loop. The parent
	 * directory is the path up to the last '/', so "/bin/images/m10/a.png" needs
	 * "/bin/images/m10".
	 */
	private boolean copyFile(Item item, File temp) {
		if (!temp.exists()) {
			return true;
		}
		log("Copying " + item.getPath() + "...");
		File file = SimpleFileSystem.getInstance().getProgramFile(item.getPath());
		File dir = SimpleFileSystem.getInstance().getProgramFile(item.getPath().substring(0, item.getPath().lastIndexOf('/')));
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				logln("failed (mkdirs)");
				return false;
			}
		}
		// The old file is removed first, so renameTo does not have to overwrite an existing
		// target.
		if (file.exists()) {
			if (!file.delete()) {
				logln("failed (delete)");
				return false;
			}
		}
		if (!temp.renameTo(file)) {
			logln("failed (copy)");
			return false;
		}
		logln("ok");
		return true;
	}

	/**
	 * Returns true when the launch may go ahead, including the launcher-restart case, and false to
	 * stop at the first failing stage. Missing single or set images are counted and logged but
	 * never fail the update.
	 */
	private boolean doUpdate() {
		clearCurrent(0);
		clearTotal(0);

		logln("Creating local manifest for /bin");
		Manifest local = new Manifest();
		try {
			local.create("bin");
		} catch (Exception ex) {
			logln("Failed to create local manifest");
			logger.log(Level.SEVERE, "Exception during doUpdate", ex);
			return false;
		}

		logln("Downloading remote manifest");
		if (waitForFinish("/manifest.xml.bin")) {
			logln("Failed to download remote manifest");
			return false;
		}

		logln("Loading remote manifest");
		Manifest remote = new Manifest();
		try {
			remote.load("temp/manifest.xml.bin");
		} catch (Exception ex) {
			logln("Failed to load remote manifest");
			logger.log(Level.SEVERE, "Exception during doUpdate", ex);
			return false;
		}

		// A redirect changes the configured server and fetches the manifest once more; a redirect
		// in the second manifest is not followed.
		if (remote.getRedirect() != null) {
			LauncherConfig.getInstance().setServer(remote.getRedirect());
			logln("Redirecting to: " + remote.getRedirect());
			logln("Downloading remote manifest again");
			if (waitForFinish("/manifest.xml.bin")) {
				logln("Failed to download remote manifest");
				return false;
			}

			logln("Loading remote manifest again");
			remote = new Manifest();
			try {
				remote.load("temp/manifest.xml.bin");
			} catch (Exception ex) {
				logln("Failed to load remote manifest");
				logger.log(Level.SEVERE, "Exception during doUpdate", ex);
				return false;
			}
		}

		logln("Composing list of files that need to be updated");
		ArrayList<Item> list = local.compose(remote);
		ArrayList<File> temp = new ArrayList<>();
		HashSet<String> cacheMasks = new HashSet<>();

		long leftToDownload = 0;
		for (Item i : list) {
			if (i.getPath().equals("/bin/settings.xml.bin")) {
				newSettings = i;
			}
			if (i.getPath().equals("/bin/launcher.jar")) {
				newLauncher = i;
			}
			if (i.getPath().equals("/bin/start.jar")) {
				newStart = i;
			}
			// Image paths become cache masks by dropping the "/bin/" prefix and turning slashes
			// into underscores. For example, "/bin/images/m10/001.jpg" becomes
			// "images_m10_001.jpg".
			if (i.getPath().startsWith("/bin/images/")) {
				cacheMasks.add(i.getPath().substring(5).replace("/", "_"));
			}
			leftToDownload += i.getLength();
		}

		// If any launcher file changed, only those files are fetched now, and the byte total is
		// recomputed for them alone. Everything else waits for the restarted launcher.
		if (newSettings != null || newLauncher != null || newStart != null) {
			list.clear();
			leftToDownload = 0;
			if (newSettings != null) {
				list.add(newSettings);
				leftToDownload += newSettings.getLength();
			}
			if (newLauncher != null) {
				list.add(newLauncher);
				leftToDownload += newLauncher.getLength();
			}
			if (newStart != null) {
				list.add(newStart);
				leftToDownload += newStart.getLength();
			}
		}

		logln("Downloading " + list.size() + " item(s)");
		setDownloaded(0);
		setLeftToDownload(leftToDownload);
		clearTotal(leftToDownload);
		int ok = 0;
		for (Item i : list) {
			log("Downloading " + i.getPath() + "...");
			clearCurrent(i.getLength());
			// A failed item is logged and skipped so every failure gets reported. ok counts the
			// successes and is compared with the list size afterwards.
			if (waitForFinish(i.getPath())) {
				logln("failed (download)");
				continue;
			}
			// getCRC and getTempFile describe the most recent download, so they are read right
			// after waiting and before the next item is queued.
			if (downloader.getCRC() != i.getCRC()) {
				logln("failed (crc)");
				continue;
			}
			logln("ok");
			// Images are moved into place at once. Their temp file is still added below so temp
			// stays index-aligned with list; the copy pass then finds it gone and counts it as
			// done.
			if (i.getPath().endsWith(".png")
					|| i.getPath().endsWith(".jpg")
					|| i.getPath().endsWith(".bmp")) {
				copyFile(i, downloader.getTempFile());
			}
			temp.add(downloader.getTempFile());
			ok++;
		}
		if (ok != list.size()) {
			logln("Failed to download every item");
			// temp files no longer line up with the items
			return false;
		}

		logln("Copying " + list.size() + " item(s)");
		ok = 0;
		// Files are installed only after every download has succeeded, pairing list.get(j) with
		// temp.get(j).
		for (int j = 0; j < list.size(); j++) {
			if (copyFile(list.get(j), temp.get(j))) {
				ok++;
			}
		}
		if (ok != list.size()) {
			logln("Failed to copy every item");
			return false;
		}

		// On the restart path, start.jar is copied from bin to the program root and made
		// executable for all users. A copy error is only logged, and true is still returned so
		// that start.jar gets run.
		if (newSettings != null || newLauncher != null || newStart != null) {
			if (newStart != null) {
				try {
					File dst = SimpleFileSystem.getInstance().getProgramFile("start.jar");
					dst.delete();
					SimpleFileSystem.getInstance().copyFile(SimpleFileSystem.getInstance().getProgramFile("bin/start.jar"), dst);
					dst.setExecutable(true, false);
					logln("Updated start.jar");
				} catch (Exception ex) {
					logger.log(Level.SEVERE, "Exception during doUpdate", ex);
				}
			}
			logln("Launcher has changed and must be restarted now");
			JOptionPane.showMessageDialog(this, "Launcher has changed and must be restarted now.", "Update", JOptionPane.INFORMATION_MESSAGE);
			return true;
		}

		logln("Composing list of files that need to be deleted");
		// Items logged as outdated are deleted. Image paths among them also become cache masks, so
		// their cached copies go too.
		list = local.composeOld(remote);

		logln("Deleting " + list.size() + " item(s)");
		ok = 0;
		for (Item i : list) {
			log("Deleting " + i.getPath() + "...");
			if (i.getPath().startsWith("/bin/images/")) {
				cacheMasks.add(i.getPath().substring(5).replace("/", "_"));
			}
			if (!SimpleFileSystem.getInstance().getProgramFile(i.getPath()).delete()) {
				logln("failed");
				continue;
			}
			logln("ok");
			ok++;
		}
		if (ok != list.size()) {
			logln("Failed to delete every item");
			return false;
		}

		logln("Deleting outdated cache images");
		File cache = SimpleFileSystem.getInstance().getProgramFile("bin/cache");
		if (!cache.exists()) {
			// The cache directory is created first so it can be listed even on a first run.
			cache.mkdirs();
		}
		File[] cacheFiles = SimpleFileSystem.getInstance().getProgramFiles("bin/cache");
		// A cache file is deleted if its name up to the last underscore matches a mask, or if it
		// was last modified more than 60 days ago. For example, "images_m10_001.jpg_200" has the
		// mask "images_m10_001.jpg". A lastModified of 0 is excluded from the age test.
		long ts = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(60);
		int failed = 0;
		if (cacheFiles != null && cacheFiles.length > 0) {
			for (File cacheFile : cacheFiles) {
				String name = cacheFile.getName();
				String mask = name.substring(0, name.lastIndexOf("_"));
				long lastModified = cacheFile.lastModified();
				if (cacheMasks.contains(mask)
						|| lastModified > 0 && lastModified < ts) {
					log("Deleting /bin/cache/" + name + "...");
					if (!cacheFile.delete()) {
						logln("failed");
						failed++;
					} else {
						logln("ok");
					}
				}
			}
		}
		if (failed > 0) {
			logln("Failed to delete every cache image");
			return false;
		}

		logln("Deleting empty directories");
		deleteEmpty();

		clearCurrent(0);
		// pbTotal now counts checked images instead of bytes; incTotal advances it by one per
		// entry.
		clearTotal(LauncherSettings.getInstance().getImages().size());
		logln("Checking for missing single images");
		for (ImageInfo ii : LauncherSettings.getInstance().getImages()) {
			log("Checking " + ii.getName() + "...");
			incTotal();
			// A missing single image is fetched from its own URL into a temp file.
			// ImageInfo.resize then writes it to bin/images/<directory>/<destination> using the
			// smaller and larger values.
			String fn = "bin/images/" + ii.getDirectory() + "/" + ii.getDestination();
			File file = SimpleFileSystem.getInstance().getProgramFile(fn);
			File dir = SimpleFileSystem.getInstance().getProgramFile("bin/images/" + ii.getDirectory());
			if (file.exists()) {
				logln("ok");
				continue;
			}
			if (!dir.exists()) {
				if (!dir.mkdirs()) {
					logln("failed (mkdirs)");
					continue;
				}
			}
			if (waitForFinish(ii.getUrl(), "/" + fn)) {
				logln("failed (download)");
				continue;
			}
			if (!ImageInfo.resize(downloader.getTempFile(), file, ii.getSmaller(), ii.getLarger())) {
				logln("failed (copy&resize)");
				continue;
			}
			logln("ok");
		}

		logln("Checking for missing set images");
		for (SetInfo si : LauncherSettings.getInstance().getSets()) {
			// Set numbers run from start to stop inclusive, so 1..250 gives 250 checks.
			int total = si.getStop() - si.getStart() + 1;
			ok = 0;
			int fail = 0;
			clearTotal(total);
			log("Checking " + si.getName() + "...");
			for (int k = si.getStart(); k <= si.getStop(); k++) {
				incTotal();
				int fileNumber = k + si.getAdd();
				// The local name is k+add zero-padded to nameLength, followed by the directory and
				// ".jpg". For example, k=7, add=0, nameLength 3 and directory m10 give
				// "bin/images/m10/007m10.jpg".
				String fn = "bin/images/" + si.getDirectory()
						+ "/" + String.format("%" + si.getNameLength() + "d", fileNumber).replace(' ', '0')
						+ si.getDirectory() + ".jpg";
				File file = SimpleFileSystem.getInstance().getProgramFile(fn);
				File dir = SimpleFileSystem.getInstance().getProgramFile("bin/images/" + si.getDirectory());
				if (file.exists()) {
					ok++;
					continue;
				}
				if (!dir.exists()) {
					if (!dir.mkdirs()) {
						fail++;
						continue;
					}
				}
				// In the URL, "%1" is replaced by k zero-padded to urlLength, without the add
				// offset.
				if (waitForFinish(si.getUrl().replaceAll("%1", String.format("%" + si.getUrlLength() + "d", k).replace(' ', '0')), "/" + fn)) {
					fail++;
					continue;
				}
				if (!ImageInfo.resize(downloader.getTempFile(), file, si.getSmaller(), si.getLarger())) {
					fail++;
					continue;
				}
				ok++;
			}
			logln("done (" + ok + " ok, " + fail + " failed)");
		}

		logln("Update success!");
		return true;
	}

	/**
	 * Logs the text and appends it plus CRLF to the log area, blocking until the event thread has
	 * done so. All errors are swallowed.
	 */
	private void logln(final String text) {
		try {
			logger.info(text);
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					panel.txtLog.append(text);
					panel.txtLog.append("\r\n");
					panel.txtLog.repaint();
				}
			});
		} catch (Exception ex) {
		}
	}

	/**
	 * Appends without a line break, so a following logln finishes the line, as in "Downloading
	 * x..." followed by "ok".
	 */
	private void log(final String text) {
		try {
			logger.info(text);
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					panel.txtLog.append(text);
					panel.txtLog.repaint();
				}
			});
		} catch (Exception ex) {
		}
	}

	private void setDownloaded(final long downloaded) {
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					panel.lblDownloaded.setText(String.valueOf(downloaded));
					panel.lblDownloaded.repaint();
				}
			});
		} catch (Exception ex) {
		}
	}

	private void setLeftToDownload(final long left) {
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					panel.lblLeft.setText(String.valueOf(left));
					panel.lblLeft.repaint();
				}
			});
		} catch (Exception ex) {
		}
	}

	/**
	 * The maximum is cast to int, and the bar is reset to zero before onDownloadPart fills it for
	 * the next item.
	 */
	private void clearCurrent(final long maximum) {
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					panel.pbCurrent.setValue(0);
					panel.pbCurrent.setMaximum((int) maximum);
					panel.pbCurrent.repaint();
				}
			});
		} catch (Exception ex) {
		}
	}

	/**
	 * Resets the overall bar; doUpdate uses it for bytes during downloads and for counts during
	 * image checks.
	 */
	private void clearTotal(final long maximum) {
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					panel.pbTotal.setValue(0);
					panel.pbTotal.setMaximum((int) maximum);
					panel.pbTotal.repaint();
				}
			});
		} catch (Exception ex) {
		}
	}

	private void incTotal() {
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					panel.pbTotal.setValue(panel.pbTotal.getValue() + 1);
					panel.pbTotal.repaint();
				}
			});
		} catch (Exception ex) {
		}
	}

	/**
	 * Removes the temp directory tree: files first, then subdirectories recursively, then the
	 * directory itself.
	 */
	private void deleteTemp() {
		deleteTempDir(SimpleFileSystem.getInstance().getProgramFile("temp"));
	}

	private void deleteTempDir(File f) {
		if (f.exists()) {
			try {
				for (File child : f.listFiles()) {
					if (child.isFile()) {
						child.delete();
					} else if (child.isDirectory()) {
						deleteTempDir(child);
					}
				}
				f.delete();
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "Exception during deleteTempDir", ex);
			}
		}
	}

	private void deleteEmpty() {
		deleteEmptyDir(SimpleFileSystem.getInstance().getProgramFile("bin"));
	}

	/**
	 * Walks the tree bottom-up and deletes a directory once nothing below it holds a file. It
	 * returns whether f was empty, so an empty bin/images/a lets bin/images count as empty too. On
	 * an exception it returns false, which keeps the parent.
	 */
	private boolean deleteEmptyDir(File f) {
		boolean empty = true;
		try {
			for (File child : f.listFiles()) {
				if (child.isFile()) {
					empty = false;
				} else if (child.isDirectory()) {
					if (!deleteEmptyDir(child)) {
						empty = false;
					}
				}
			}
			if (empty) {
				f.delete();
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception during deleteEmptyDir", ex);
			return false;
		}
		return empty;
	}

	/**
	 * A saved index outside the device range falls back to the default screen's position. Each
	 * entry reads "index: display mode".
	 */
	private void loadScreens() {
		DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
		GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice defaultDevice = env.getDefaultScreenDevice();
		GraphicsDevice[] devices = env.getScreenDevices();

		int index = loadScreenSetting();
		if (index < 0 || index >= devices.length) {
			index = -1;
		}

		for (int i = 0; i < devices.length; i++) {
			GraphicsDevice device = devices[i];
			if (index == -1 && device == defaultDevice) {
				index = i;
			}
			model.addElement(String.format("%d: %s", i, device.getDisplayMode()));
		}

		panel.cmbScreens.setModel(model);
		panel.cmbScreens.setSelectedIndex(index);
	}

	/**
	 * Reads the first line of screen.txt in the user directory. A missing file, an empty line or
	 * an unparseable number gives -1.
	 */
	private int loadScreenSetting() {
		try {
			File f = SimpleFileSystem.getInstance().getUserFile("screen.txt");
			if (!f.exists()) {
				return -1;
			}
			try (FileInputStream fis = new FileInputStream(f)) {
				try (InputStreamReader isr = new InputStreamReader(fis, "UTF-8")) {
					try (BufferedReader br = new BufferedReader(isr)) {
						String line = br.readLine();
						if (line != null && line.length() > 0) {
							return Integer.parseInt(line);
						}
					}
				}
				return -1;
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception during loadScreenSetting", ex);
			return -1;
		}
	}

	/**
	 * Overwrites screen.txt with the index and a newline; it is called on every combo box change.
	 */
	public void saveScreenSetting(int index) {
		try {
			File f = SimpleFileSystem.getInstance().getUserFile("screen.txt");
			try (FileOutputStream fos = new FileOutputStream(f)) {
				try (OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8")) {
					try (BufferedWriter bw = new BufferedWriter(osw)) {
						bw.write(String.valueOf(index));
						bw.newLine();
					}
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception during saveScreenSetting", ex);
		}
	}

	/**
	 * Deletes every entry in bin/cache on a SwingWorker thread. done() then runs on the event
	 * thread, re-enables the controls and reports how many files delete was called on.
	 */
	public void clearCache() {
		panel.cmdStart.setEnabled(false);
		panel.cmbScreens.setEnabled(false);
		panel.cmdClearCache.setEnabled(false);

		SwingWorker<Integer, Object> worker = new SwingWorker<Integer, Object>() {
			@Override
			protected Integer doInBackground() throws Exception {
				int result = 0;
				File cache = SimpleFileSystem.getInstance().getProgramFile("bin/cache");
				if (cache.exists()) {
					File[] cacheFiles = SimpleFileSystem.getInstance().getProgramFiles("bin/cache");
					if (cacheFiles != null && cacheFiles.length > 0) {
						for (File cacheFile : cacheFiles) {
							try {
								cacheFile.delete();
								result++;
							} catch (Exception ex) {
								logger.log(Level.SEVERE, "Exception during delete", ex);
							}
						}
					}
				}
				return result;
			}

			@Override
			protected void done() {
				try {
					Integer result = get();

					panel.cmdStart.setEnabled(true);
					panel.cmbScreens.setEnabled(true);
					panel.cmdClearCache.setEnabled(true);

					if (result != null) {
						JOptionPane.showMessageDialog(Launcher.this, String.format("Deleted %d files.", result),
								"Clear cache", JOptionPane.INFORMATION_MESSAGE);
					}

				} catch (Exception ex) {
					logger.log(Level.SEVERE, "Exception during worker.done", ex);
				}
			}
		};
		worker.execute();
	}
}
