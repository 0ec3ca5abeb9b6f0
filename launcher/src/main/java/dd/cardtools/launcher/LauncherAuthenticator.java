/*
 * Answers every authentication request routed to the default Authenticator with the proxy
 * credentials from LauncherConfig, which are read once at construction.
 */
package dd.cardtools.launcher;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public final class LauncherAuthenticator extends Authenticator {
  private final String username = LauncherConfig.getInstance().getProxyUser();
  private final char[] password = LauncherConfig.getInstance().getProxyPassword().toCharArray();

  @Override
  protected PasswordAuthentication getPasswordAuthentication() {
    return new PasswordAuthentication(username, password);
  }
}
