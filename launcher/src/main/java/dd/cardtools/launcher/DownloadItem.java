/*
 * Queue entry for DownloaderThread that pairs a request URL with a target file and a retry count.
 */
package dd.cardtools.launcher;

public class DownloadItem {
  public String url;
  public String file;
  public boolean direct;
  public int failCount;
  
  public DownloadItem(String url, String file, boolean direct) {
    this.url = url;
    this.file = file;
    this.direct = direct;
    this.failCount = 0;
  }
}
