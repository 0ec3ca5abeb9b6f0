/*
 * Process-wide singleton that holds the update server and proxy settings. It keeps its defaults
 * until load overrides whichever attributes are present on the root of config.xml in the program
 * directory. Proxy values are read when Downloader and LauncherAuthenticator are constructed, so
 * load must run before that. The server value is read again on each non-direct download.
 */
package dd.cardtools.launcher;

import dd.cardtools.SimpleFileSystem;
import dd.cardtools.XNode;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public final class LauncherConfig {
  private String server = "https://launcher.example/update";
  /**
   * An empty proxy skips proxy setup in Downloader entirely; an empty proxyType selects the HTTP
   * branch.
   */
  private String proxyType = "";
  private String proxy = "";
  private String proxyPort = "";
  private String proxyUser = "";
  private String proxyPassword = "";

  private static final LauncherConfig instance = new LauncherConfig();

  public static LauncherConfig getInstance() {
    return instance;
  }

  private LauncherConfig() {
  }

  public void load() throws ParserConfigurationException, SAXException, IOException {
    File f = SimpleFileSystem.getInstance().getProgramFile("config.xml");
    // A missing file is not an error; all defaults stay in place.
    if (f.exists()) {
      XNode doc = SimpleFileSystem.getInstance().getXMLDocument(f);

      if (doc.hasAttribute("server")) {
        server = doc.getAttribute("server");
      }
      if (doc.hasAttribute("proxy_type")) {
        proxyType = doc.getAttribute("proxy_type");
      }
      if (doc.hasAttribute("proxy")) {
        proxy = doc.getAttribute("proxy");
      }
      if (doc.hasAttribute("proxy_port")) {
        proxyPort = doc.getAttribute("proxy_port");
      }
      if (doc.hasAttribute("proxy_user")) {
        proxyUser = doc.getAttribute("proxy_user");
      }
      if (doc.hasAttribute("proxy_password")) {
        proxyPassword = doc.getAttribute("proxy_password");
      }
    }
  }

  public String getServer() {
    return server;
  }

  public void setServer(String server) {
    this.server = server;
  }

  public String getProxyType() {
    return proxyType;
  }

  public String getProxy() {
    return proxy;
  }

  public String getProxyPort() {
    return proxyPort;
  }

  public String getProxyUser() {
    return proxyUser;
  }

  public String getProxyPassword() {
    return proxyPassword;
  }

}
