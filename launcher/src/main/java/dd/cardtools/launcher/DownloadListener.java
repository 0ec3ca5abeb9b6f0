package dd.cardtools.launcher;

public interface DownloadListener {
  public void onDownloadBegin(String item);
  public void onDownloadPart(String item, long downloaded, long len);
  public void onDownloadEnd(String item, boolean failed);
}
