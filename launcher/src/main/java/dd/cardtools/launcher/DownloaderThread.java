/*
 * Worker thread that drains a FIFO queue of DownloadItems through one shared Downloader and puts
 * failures back at the tail. Other threads call addItem to enqueue work and terminate to stop. The
 * items list serves both as the lock and as the wait/notify monitor.
 */
package dd.cardtools.launcher;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class DownloaderThread extends Thread {
  private static final Logger logger = Logger.getLogger(DownloaderThread.class.getName());
  private final Downloader downloader;
  private final ArrayList<DownloadItem> items = new ArrayList<>();
  private volatile boolean isTerminating = false;

  public DownloaderThread(Downloader downloader) {
    super("DownloaderThread");
    this.downloader = downloader;
  }
  
  /**
   * Server-relative entry, where the locator serves as both the URL path and the target file.
   */
  public void addItem(String locator) {
    synchronized (items) {
      items.add(new DownloadItem(locator, locator, false));
      items.notify();
    }
  }

  public void addItem(String url, String locator) {
    synchronized (items) {
      items.add(new DownloadItem(url, locator, true));
      items.notify();
    }
  }

  public void terminate() {
    isTerminating = true;
    synchronized (items) {
      items.notify();
    }
  }

  @Override
  public void run() {
    while (!isTerminating) {
      DownloadItem item = null;
      synchronized (items) {
        if (!items.isEmpty()) {
          item = items.remove(0);
        }
      }
      if (item != null) {
        boolean failed = true;
        try {
          // An exception leaves failed true, so it is retried like a length mismatch.
          failed = downloader.download(item.url, item.file, item.direct);
        } catch (Exception ex) {
          logger.log(Level.SEVERE, "Exeption during download", ex);
        }
        if (failed) {
          // failCount climbs from 0 to 3 across retries, so an item gets at most four attempts
          // before it is dropped.
          if (item.failCount < 3) {
            item.failCount++;
            synchronized (items) {
              items.add(item);
            }
          }
        }
      } else {
        synchronized (items) {
          try {
            // Rechecking under the lock avoids sleeping after terminate or addItem has already
            // notified.
            if (items.isEmpty() && !isTerminating) {
              items.wait();
            }
          } catch (InterruptedException ex) {
            logger.log(Level.SEVERE, "Interrupted during wait");
          }
        }
      }
    }
  }
}
