package se.obmevo.license;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The options of a licence: letters and digits typed for the selected application.
 */
public class OptionPane extends JPanel {
  private static final long serialVersionUID = 1L;

  private final JLabel mlblApp = new JLabel(" ");
  private final JTextField mtfOptions = new JTextField(18);

  public OptionPane() {
    super(new BorderLayout(7, 0));
    add(mlblApp, BorderLayout.WEST);
    add(mtfOptions, BorderLayout.CENTER);
  }

  /** Shows the application the options are for, and clears the options of the one before. */
  public void setApplication(String strApp) {
    mlblApp.setText(strApp);
    mtfOptions.setText("");
  }

  /** The typed options in upper case, letters and digits only; null when none. */
  public String getLicenseString(String strApp) {
    String str = mtfOptions.getText().toUpperCase().replaceAll("[^A-Z0-9]", "");
    return str.isEmpty() ? null : str;
  }

  /** Writes the options into the last group of a version 2 number (positions 30-34). */
  public void setApplicationSpecifics(char[] rgc, String strApp) {
    String str = getLicenseString(strApp);
    for (int i = 0; str != null && i < str.length() && 30 + i < rgc.length; i++)
      rgc[30 + i] = str.charAt(i);
  }
}
