package dd.cardtools.launcher;

public class DownloadItem {
  public String item;
  public String file;
  public boolean direct;
  public int failCount;
  
  public DownloadItem(String item, String file, boolean direct) {
    this.item = item;
    this.file = file;
    this.direct = direct;
    this.failCount = 0;
  }
}
