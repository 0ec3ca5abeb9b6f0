/*
 * Lays out the launcher window's content: a two-column grid of captions and value widgets at the
 * top, a read-only scrolling log in the middle and the Start and Clear cache buttons at the
 * bottom. The widgets are package-private fields so Launcher and tests in this package can read
 * and drive them; the panel adds no listeners itself.
 */
package dd.cardtools.launcher;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The views of the launcher window.
 */
public final class LauncherPanel extends JPanel {
  private static final long serialVersionUID = 1L;

  final JLabel lblServer = new JLabel();
  final JComboBox<String> cmbScreens = new JComboBox<>();
  final JButton cmdStart = new JButton("Start");
  final JButton cmdClearCache = new JButton("Clear cache");
  final JLabel lblDownloaded = new JLabel("0");
  final JLabel lblLeft = new JLabel("0");
  final JProgressBar pbCurrent = new JProgressBar();
  final JProgressBar pbTotal = new JProgressBar();
  /**
   * 15 rows by 60 columns sets the log's preferred size inside the scroll pane.
   */
  final JTextArea txtLog = new JTextArea(15, 60);

  public LauncherPanel() {
    super(new BorderLayout(5, 5));
    setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    txtLog.setEditable(false);

    // Zero rows lets GridLayout add rows as needed; components fill left to right, so each caption
    // must be followed by its widget or every later pair shifts by one cell.
    JPanel fields = new JPanel(new GridLayout(0, 2, 5, 5));
    fields.add(new JLabel("Server:"));
    fields.add(lblServer);
    fields.add(new JLabel("Screen:"));
    fields.add(cmbScreens);
    fields.add(new JLabel("Downloaded:"));
    fields.add(lblDownloaded);
    fields.add(new JLabel("Left:"));
    fields.add(lblLeft);
    fields.add(new JLabel("Current:"));
    fields.add(pbCurrent);
    fields.add(new JLabel("Total:"));
    fields.add(pbTotal);

    JPanel buttons = new JPanel();
    buttons.add(cmdStart);
    buttons.add(cmdClearCache);

    add(fields, BorderLayout.NORTH);
    add(new JScrollPane(txtLog), BorderLayout.CENTER);
    add(buttons, BorderLayout.SOUTH);
  }
}
