/*
 * Callbacks that Downloader fires when a download starts, after each chunk is read, and when it
 * finishes.
 */
package dd.cardtools.launcher;

public interface DownloadListener {
  public void onDownloadBegin(String url);
  public void onDownloadPart(String url, long downloaded, long len);
  public void onDownloadEnd(String url, boolean failed);
}
