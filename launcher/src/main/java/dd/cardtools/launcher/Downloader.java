/*
 * Fetches one file over HTTP into a temp copy under the program directory, computing a CRC32 of
 * the bytes as they arrive and reporting progress to an optional listener. The constructor turns
 * the proxy settings from LauncherConfig into JVM-wide system properties, so LauncherConfig.load
 * must run before construction. After download returns, getTempFile, getDownloaded and getCRC
 * describe that most recent call, since the CRC, the counter and the buffer are reused across
 * calls.
 */
package dd.cardtools.launcher;

import dd.cardtools.SimpleFileSystem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.zip.CRC32;

public final class Downloader {
  private static final int BUFFER_SIZE = 1024 * 1024;

  private DownloadListener listener;
  private final CRC32 crc = new CRC32();
  private File tempFile;
  private long downloaded = 0;
  private final byte[] buffer = new byte[BUFFER_SIZE];

  public Downloader() {
    // These proxy properties and the default Authenticator apply to every connection in the
    // process, not only this downloader's. An unrecognised proxy type falls through to the
    // HTTP/HTTPS branch.
    if (LauncherConfig.getInstance().getProxy().length() > 0) {
      Properties systemProperties = System.getProperties();

      switch (LauncherConfig.getInstance().getProxyType()) {
        case "socks":
        case "socks4":
        case "socks5":
          systemProperties.setProperty("socksProxyHost", LauncherConfig.getInstance().getProxy());
          systemProperties.setProperty("socksProxyPort", LauncherConfig.getInstance().getProxyPort());
          break;
        default:
        case "":
        case "http":
        case "https":
          systemProperties.setProperty("http.proxyHost", LauncherConfig.getInstance().getProxy());
          systemProperties.setProperty("http.proxyPort", LauncherConfig.getInstance().getProxyPort());

          systemProperties.setProperty("https.proxyHost", LauncherConfig.getInstance().getProxy());
          systemProperties.setProperty("https.proxyPort", LauncherConfig.getInstance().getProxyPort());
          break;
      }

      if (LauncherConfig.getInstance().getProxyUser().length() > 0) {
        Authenticator.setDefault(new LauncherAuthenticator());
      }
    }
  }

  public void setDownloadListener(DownloadListener listener) {
    this.listener = listener;
  }

  public boolean download(String url, String fileName, boolean direct) throws MalformedURLException, IOException {
    if (listener != null) {
      listener.onDownloadBegin(url);
    }

    // Stays true unless the copy loop completes, so any exception is reported to the listener as a
    // failure before it propagates.
    boolean failed = true;

    try {
      crc.reset();

      downloaded = 0;
      // Example: fileName "/bin/x.jar" is written to the program file "temp/bin/x.jar", and its
      // parent "temp/bin" is created below. fileName must contain '/', otherwise substring(0, -1)
      // throws.
      tempFile = SimpleFileSystem.getInstance().getProgramFile("temp" + fileName);

      File d = SimpleFileSystem.getInstance().getProgramFile("temp" + fileName.substring(0, fileName.lastIndexOf('/')));
      if (!d.exists()) {
        if (!d.mkdirs()) {
          throw new IOException("Unable to create directories (" + d.getName() + ")");
        }
      }

      // only spaces are escaped in the request URL
      URL address;
      // Non-direct URLs are relative to the configured server; direct ones are used as given.
      if (!direct) {
        address = new URL((LauncherConfig.getInstance().getServer() + url).replace(" ", "%20"));
      } else {
        address = new URL(url.replace(" ", "%20"));
      }

      HttpURLConnection connection = (HttpURLConnection) address.openConnection();
      connection.connect();
      int reported = connection.getContentLength();

      try (BufferedInputStream bin = new BufferedInputStream(connection.getInputStream(), 2 * 1024 * 1024); FileOutputStream fos = new FileOutputStream(tempFile); BufferedOutputStream bos = new BufferedOutputStream(fos, 2 * 1024 * 1024)) {
        int len;
        while ((len = bin.read(buffer, 0, BUFFER_SIZE)) != -1) {
          bos.write(buffer, 0, len);
          // Image files are left out of the checksum, matching Item, which compares images by
          // length only.
          if (!fileName.endsWith(".jpg") && !fileName.endsWith(".png")) {
            crc.update(buffer, 0, len);
          }
          downloaded += len;
          if (listener != null) {
            // The third argument is the size of this chunk, not the running total.
            listener.onDownloadPart(url, downloaded, len);
          }
        }
				// A length mismatch counts as a failure; when the server reports no length (-1),
				// any completed read is accepted.
				failed = (reported != -1) && (downloaded != reported);
        bos.flush();
      } finally {
        connection.disconnect();
      }
    } finally {
      if (listener != null) {
        listener.onDownloadEnd(url, failed);
      }
    }
		return failed;
  }

  public File getTempFile() {
    return tempFile;
  }

  public long getDownloaded() {
    return downloaded;
  }

  public long getCRC() {
    return crc.getValue();
  }
  
}
