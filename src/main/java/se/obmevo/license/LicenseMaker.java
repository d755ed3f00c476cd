/*
 * Builds a Swing window that produces demo and license numbers. The user enters a password, picks
 * an application and fills in version, platform, user count, mother application and options; a
 * Create button writes the generated number or an error message into a text field, and Copy puts
 * that text on the clipboard. Changing the application reconfigures which fields are enabled and
 * which platform and mother-application choices appear, using LicenseConstants tables indexed by
 * the application's position in the combo. The last version typed for each application is kept in
 * a Hashtable, read from a serialized file at startup and written back whenever a license is
 * created.
 */
package se.obmevo.license;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class LicenseMaker extends JFrame {
  private static final long serialVersionUID = 1L;

  private static final String VERSION = "2.1";

  /**
   * Maps an application combo item to the version text last used for it; filled by
   * loadVersionFromFile and read by handleApplicationChanged, so it must exist before the first
   * application change is handled.
   */
  private Hashtable<String, String> mhsVersion; 
  private JPasswordField mtfPassword;
  private JTextField mtfDays;
  private JLabel mlblExpire;
  private JComboBox mcmbApp;
  private JTextField mtfVersion;
  private JComboBox<String> mcmbPlatform;
  private JTextField mtfUsers;
  private JComboBox mcmbMotherApp;
  /**
   * Supplies the option suffix or option characters for the selected application; both license
   * layouts and the demo number consult it.
   */
  private OptionPane mpnlOption;
  /**
   * Single output field shared by all three generators; error messages are written here too, so
   * Copy can copy an error text.
   */
  private JTextField mtfLicenseNumber;

  /**
   * Order matters: createGUI builds the fields, loadVersionFromFile creates mhsVersion, and only
   * then can handleApplicationChanged read both; pack runs last so the size reflects the filled
   * combos.
   */
  public LicenseMaker() {
    super("Sundial License Manager "+VERSION);
    setLocation(100, 100);
    setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
    createGUI();
    loadVersionFromFile();
    handleApplicationChanged();
    pack();
    setResizable(false);
  }

  /**
   * Every Create path calls this first and produces nothing but an error text when it returns
   * false.
   */
  public final boolean checkPassword() {
    return "marsvin".equals(new String(mtfPassword.getPassword()));
  }

  protected void createGUI() {
    JPanel pnl = new JPanel(new GridBagLayout());
    pnl.setBorder(new EmptyBorder(21, 21, 21, 21));
    JLabel lblIcon = new JLabel(UIManager.getIcon("App.icon.64"));
    JLabel lblPassword = new JLabel("Password:");
    mtfPassword = new JPasswordField(18);
    JLabel lblDemo = new JLabel("DEMO/RENTAL");
    lblDemo.setBorder(new MatteBorder(0,0,1,0,Color.black));
    JLabel lblDays = new JLabel("Days");
    mtfDays = new JTextField(7);
    // All three document events recompute the expiry label, so typing, deleting or pasting in the
    // Days field updates it at once.
    mtfDays.getDocument().addDocumentListener(new DocumentListener(){
      public void changedUpdate(DocumentEvent evt) {handleUpdateExpire();}
      public void insertUpdate(DocumentEvent evt) {handleUpdateExpire();}
      public void removeUpdate(DocumentEvent evt) {handleUpdateExpire();}
    });
    mlblExpire = new JLabel(" ");
    mlblExpire.setForeground(Color.gray);
    JButton btnCreateDemoNumber = new JButton("Create");
    btnCreateDemoNumber.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {handleCreateDemoNumber();}
    });
    JLabel lblLicense = new JLabel("LICENSE");
    lblLicense.setBorder(new MatteBorder(0,0,1,0,Color.black));
    JLabel lblApp = new JLabel("Application");
    mcmbApp = new JComboBox(LicenseConstants.APPLICATION);
    // The selection is set before the listener is attached, so no change event fires here; the
    // constructor calls handleApplicationChanged explicitly instead.
    mcmbApp.setSelectedIndex(3);
    mcmbApp.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {handleApplicationChanged();}
    });
    JLabel lblVersion = new JLabel("Version (major, e.g. 3):");
    mtfVersion = new JTextField(3);
    JLabel lblPlatform = new JLabel("Platform");
    mcmbPlatform = new JComboBox<String>(LicenseConstants.PLATFORM);
    JLabel lblUsers = new JLabel("# of Users:");
    mtfUsers = new JTextField("1", 7);
    JLabel lblMainApp = new JLabel("Mother Application");
    mcmbMotherApp = new JComboBox(LicenseConstants.MOTHER_APP);
    JButton btnCreateLicenseNumber = new JButton("Create");
    btnCreateLicenseNumber.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {handleCreateLicenseNumber();}
    });
    JLabel lblOptions = new JLabel("OPTIONS");
    lblOptions.setBorder(new MatteBorder(0,0,1,0,Color.black));
    mpnlOption = new OptionPane();
    JLabel lblNumber = new JLabel("DEMO/LICENSE #");
    lblNumber.setBorder(new MatteBorder(0,0,1,0,Color.black));
    mtfLicenseNumber = new JTextField(18);
    JButton btnCopy = new JButton("Copy");
    // Copies the current text of the number field to the system clipboard with an owner that
    // ignores loss of ownership.
    btnCopy.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        StringSelection stringSelection = new StringSelection(mtfLicenseNumber.getText());
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stringSelection, new ClipboardOwner() {public void lostOwnership(Clipboard aClipboard, Transferable aContents) {}});
      }
    });
    // Components sharing a row reuse iRow, and only the last one on each row post-increments it,
    // which moves the layout to the next grid row.
    int iRow = 0;
    LicenseUtil.addComp(lblIcon     , pnl, 0, iRow  , 1, 1, 0                       , 0,  0, new Insets(0,0,0,0)    , GridBagConstraints.EAST       , 0.0, 0.0);
    LicenseUtil.addComp(lblPassword , pnl, 1, iRow  , 1, 1, 0                       , 0,  0, new Insets(0,21, 0, 0) , GridBagConstraints.EAST       , 0.0, 0.0);
    LicenseUtil.addComp(mtfPassword , pnl, 2, iRow++, 1, 1, 0                       , 0,  0, new Insets(0, 7, 0, 0) , GridBagConstraints.WEST       , 1.0, 0.0);
    LicenseUtil.addComp(lblDemo     , pnl, 0, iRow++, 3, 1, GridBagConstraints.HORIZONTAL , 0,  0, new Insets(24, 0, 0, 0), GridBagConstraints.CENTER, 1.0, 0.0);
    LicenseUtil.addComp(lblDays     , pnl, 0, iRow  , 2, 1, 0                       , 0,  0, new Insets(7, 0, 0, 0) , GridBagConstraints.EAST       , 0.0, 0.0);
    LicenseUtil.addComp(mtfDays     , pnl, 2, iRow  , 1, 1, 0                       , 0,  0, new Insets(7, 4, 0, 0) , GridBagConstraints.WEST       , 1.0, 0.0);
    LicenseUtil.addComp(btnCreateDemoNumber, pnl, 3, iRow++, 1, 1, 0                  , 0,  0, new Insets(7, 0, 0, 0)     , GridBagConstraints.EAST   , 1.0, 0.0);
    LicenseUtil.addComp(mlblExpire  , pnl, 2, iRow++, 2, 1, 0                       , 0,  0, new Insets(0, 4, 0, 0) , GridBagConstraints.WEST       , 0.0, 0.0);
    LicenseUtil.addComp(lblLicense  , pnl, 0, iRow++, 3, 1, GridBagConstraints.HORIZONTAL , 0,  0, new Insets(24, 0, 0, 0), GridBagConstraints.CENTER, 1.0, 0.0);
    LicenseUtil.addComp(lblApp      , pnl, 0, iRow  , 2, 1, 0                       , 0,  0, new Insets(7, 0, 0, 0) , GridBagConstraints.EAST       , 0.0, 0.0);
    LicenseUtil.addComp(mcmbApp     , pnl, 2, iRow  , 1, 1, GridBagConstraints.HORIZONTAL , 0,  0, new Insets(7, 4, 0, 0) , GridBagConstraints.WEST , 1.0, 0.0);
    LicenseUtil.addComp(btnCreateLicenseNumber, pnl, 3, iRow++, 1, 1, 0             , 0,  0, new Insets(7, 0, 0, 0), GridBagConstraints.EAST       , 1.0, 0.0);
    LicenseUtil.addComp(lblVersion  , pnl, 0, iRow  , 2, 1, 0                       , 0,  0, new Insets(7, 0, 0, 0) , GridBagConstraints.EAST       , 0.0, 0.0);
    LicenseUtil.addComp(mtfVersion  , pnl, 2, iRow++, 1, 1, 0                       , 0,  0, new Insets(7, 4, 0, 0) , GridBagConstraints.WEST       , 1.0, 0.0);
    LicenseUtil.addComp(lblPlatform , pnl, 0, iRow  , 2, 1, 0                       , 0,  0, new Insets(7, 0, 0, 0) , GridBagConstraints.EAST       , 0.0, 0.0);
    LicenseUtil.addComp(mcmbPlatform, pnl, 2, iRow++, 1, 1, GridBagConstraints.HORIZONTAL , 0,  0, new Insets(7, 4, 0, 0) , GridBagConstraints.WEST , 1.0, 0.0);
    LicenseUtil.addComp(lblUsers    , pnl, 0, iRow  , 2, 1, 0                       , 0,  0, new Insets(7, 0, 0, 0) , GridBagConstraints.EAST       , 0.0, 0.0);
    LicenseUtil.addComp(mtfUsers    , pnl, 2, iRow++, 1, 1, 0                       , 0,  0, new Insets(7, 4, 0, 0) , GridBagConstraints.WEST       , 1.0, 0.0);
    LicenseUtil.addComp(lblMainApp  , pnl, 0, iRow  , 2, 1, 0                       , 0,  0, new Insets(7, 0, 0, 0) , GridBagConstraints.EAST       , 0.0, 0.0);
    LicenseUtil.addComp(mcmbMotherApp, pnl, 2, iRow++, 1, 1, GridBagConstraints.HORIZONTAL , 0,  0, new Insets(7, 4, 0, 0), GridBagConstraints.WEST  , 1.0, 0.0);
    LicenseUtil.addComp(lblOptions  , pnl, 0, iRow++, 3, 1, GridBagConstraints.HORIZONTAL , 0,  0, new Insets(24, 0, 0, 0), GridBagConstraints.CENTER, 1.0, 0.0);
    LicenseUtil.addComp(mpnlOption  , pnl, 0, iRow++, 3, 1, GridBagConstraints.HORIZONTAL , 0,  0, new Insets(7, 0, 0, 0) , GridBagConstraints.CENTER, 1.0, 0.0);
    LicenseUtil.addComp(lblNumber   , pnl, 0, iRow++, 3, 1, GridBagConstraints.HORIZONTAL , 0,  0, new Insets(48, 0, 0, 0), GridBagConstraints.CENTER, 1.0, 0.0);
    LicenseUtil.addComp(mtfLicenseNumber, pnl, 0, iRow  , 3, 1, GridBagConstraints.HORIZONTAL  , 0, 0, new Insets(7, 7, 0, 0), GridBagConstraints.WEST , 1.0, 0.0);
    LicenseUtil.addComp(btnCopy     , pnl, 3, iRow++, 1, 1, 0                       , 0,  0, new Insets(7, 0, 0, 0) , GridBagConstraints.EAST       , 1.0, 0.0);
    setContentPane(pnl);
  }

  /**
   * Everything is keyed on the selected index: APP_PLATFORM and APP_MOTHER_APP hold indices into
   * PLATFORM and MOTHER_APP, so the combos show only the entries allowed for this application.
   */
  private void handleApplicationChanged() {
    mcmbPlatform.removeAllItems();
    for (int i = 0; i < LicenseConstants.APP_PLATFORM[mcmbApp.getSelectedIndex()].length; i++) mcmbPlatform.addItem(LicenseConstants.PLATFORM[LicenseConstants.APP_PLATFORM[mcmbApp.getSelectedIndex()][i]]);
    mcmbPlatform.setEnabled(LicenseConstants.APP_HAS_PLATFORM[mcmbApp.getSelectedIndex()]);
    mcmbMotherApp.setEnabled(LicenseConstants.APP_MOTHER_APP[mcmbApp.getSelectedIndex()] != null);
    mcmbMotherApp.removeAllItems();
    // A null mother-application entry means none applies, so the combo stays disabled and empty
    // and iM is 0.
    int iM = LicenseConstants.APP_MOTHER_APP[mcmbApp.getSelectedIndex()] == null ? 0 : LicenseConstants.APP_MOTHER_APP[mcmbApp.getSelectedIndex()].length;
    for (int i = 0; i < iM; i++) mcmbMotherApp.addItem(LicenseConstants.MOTHER_APP[LicenseConstants.APP_MOTHER_APP[mcmbApp.getSelectedIndex()][i]]);
    // A stored version replaces the field text; without one the previous text stays, so a version
    // typed for another application carries over.
    mtfVersion.setText(mhsVersion.containsKey(mcmbApp.getSelectedItem()) ? ""+mhsVersion.get(mcmbApp.getSelectedItem()) : mtfVersion.getText());
    mtfVersion.setEnabled(LicenseConstants.APP_HAS_VERSION[mcmbApp.getSelectedIndex()]);
    mtfUsers.setEnabled(LicenseConstants.APP_HAS_USERS[mcmbApp.getSelectedIndex()]);
    mpnlOption.setApplication(mcmbApp.getSelectedItem().toString());
  }

  /**
   * Builds a demo number for the typed day count, followed by "-" and the option string when the
   * option panel returns one.
   */
  private void handleCreateDemoNumber() {
    String s = null;
    String sO = null;
    int i = -1;
    mtfLicenseNumber.setText("");
    if (!checkPassword()) {
      mtfLicenseNumber.setText("*** Invalid password ***");
      Toolkit.getDefaultToolkit().beep();
    } else {
      // A non-numeric or empty day count leaves i at -1, so it fails the check below just like 0
      // or a negative number.
      try {i = Integer.parseInt(mtfDays.getText());} catch (Exception _e) {}
      if (i < 1) {s = "*** Invalid number of days ***";} else {s = LLicenseUtil.createDemoLicense(i, "mysse");sO=mpnlOption.getLicenseString(mcmbApp.getSelectedItem().toString());}
      mtfLicenseNumber.setText(s+(sO==null?"":("-"+sO)));
    }
    s = null;
    sO = null;
  }

  /**
   * Chooses between the two license layouts after the password check and saves the typed version
   * for the application first.
   */
  private void handleCreateLicenseNumber() {
    String s = "";
    boolean bForce1 = false;
    if (!checkPassword()) {
      s = "*** Invalid password ***";
      Toolkit.getDefaultToolkit().beep();
    } else {
      // Stores and saves the version before generation, so even a version that later fails to
      // parse is remembered.
      mhsVersion.put((String)mcmbApp.getSelectedItem(), mtfVersion.getText());
      saveVersionToFile();
      // older major versions of these applications still use the version 1 license format
      if ((mcmbApp.getSelectedIndex() == 0 || 5 == mcmbApp.getSelectedIndex() || 4 == mcmbApp.getSelectedIndex() || 6 == mcmbApp.getSelectedIndex()) && Integer.parseInt(mtfVersion.getText()) < 3) bForce1 = true;
      // Example: application index 3 with version "6" forces layout 1, while version "7" leaves
      // the choice to LICENSE_VERSION.
      if (3 == mcmbApp.getSelectedIndex() && Integer.parseInt(mtfVersion.getText()) < 7) bForce1 = true;
      // Layout 2 is used only when the table says 2 and no forcing rule matched; everything else
      // gets layout 1.
      if (LicenseConstants.LICENSE_VERSION[mcmbApp.getSelectedIndex()] == 2 && !bForce1) {s = handleCreateLicenseNumberVersion2();} else {s = handleCreateLicenseNumberVersion1();}
    }
    mtfLicenseNumber.setText(s);
    s = null;
  }

  /**
   * Builds a layout 1 number as text: application ID, two-digit version, platform letter, "-",
   * two-digit user count, mother-application ID, "-", one random digit and a four-character "XXXX"
   * placeholder that checksums later replace.
   */
  private String handleCreateLicenseNumberVersion1() {
    char m_buf[] = new char[17];
    String s = null;
    String sO = null;
    boolean bFail = false;
    s = LicenseConstants.APP_ID[mcmbApp.getSelectedIndex()];
    try {
      // Versions below 10 get a leading zero, so "5" becomes "05" and "12" stays "12".
      if (mtfVersion.isEnabled())
        s += (Integer.parseInt(mtfVersion.getText()) < 10 ? "0" : "")+mtfVersion.getText();
      else {
        // Without a version field a random filler from 0 to 98 is used, padded the same way.
        int i = (int)(Math.random()*99.0);
        s += (i < 10 ? "0" : "")+i;
      }
    }
    catch (Exception _e) {s = "*** Invalid version ***";bFail=true;}
    if (!bFail) {
      // The platform combo holds display strings, so its ID is found by matching the text back
      // against PLATFORM; a disabled combo yields "Y".
      if (mcmbPlatform.isEnabled()) {
        String tmp = (String)mcmbPlatform.getSelectedItem();
        int iM = LicenseConstants.PLATFORM.length;
        for (int i = 0; i < iM; i++) {
          if (LicenseConstants.PLATFORM[i].equals(tmp)) {
            s += LicenseConstants.PLATFORM_ID[i];
            break;
          }
        }
      } else s += "Y";
      s += "-";
      // Same padding as the version: users "3" becomes "03".
      try {s += (Integer.parseInt(mtfUsers.getText()) < 10 ? "0":"")+mtfUsers.getText();}
      catch (Exception _e) {s = "*** Invalid number of users ***";bFail=true;}
    }
    if (!bFail) {
      if (mcmbMotherApp.isEnabled()) s += LicenseConstants.MOTHER_APP_ID[LicenseConstants.APP_MOTHER_APP[mcmbApp.getSelectedIndex()][mcmbMotherApp.getSelectedIndex()]];
      else {s += (int)(Math.random()*9.0)+""+(int)(Math.random()*9.0)+""+(int)(Math.random()*9.0);}
      s += "-";
      s += (int)(Math.random()*9.0);
      s += "XXXX";
    }
    if (!bFail) {
      // digits become their numeric value, other characters are kept as they are
      for (int i = 0; i < s.length(); i++)
        try {m_buf[i] = (char)Integer.parseInt(s.substring(i, i+1));} catch (Exception _e) {m_buf[i] = s.charAt(i);}
      // the "XXXX" placeholder is replaced by four checksum characters
      m_buf[13] = LLicenseUtil.checkSum(m_buf[3], m_buf[4], m_buf[7]);
      m_buf[14] = LLicenseUtil.checkSum(m_buf[1], m_buf[2], m_buf[4], m_buf[7], m_buf[10]);
      // These must run in this order because later checksums read earlier ones: index 15 uses 14,
      // and 16 uses 14 and 15.
      m_buf[15] = LLicenseUtil.checkSum(m_buf[7], m_buf[10], m_buf[14]);
      m_buf[16] = LLicenseUtil.checkSum(m_buf[0], m_buf[1], m_buf[2], m_buf[3], m_buf[7], m_buf[10], m_buf[12], m_buf[14], m_buf[15]);
      // Keeps the first 13 characters of the text and swaps the placeholder for the computed
      // checksum characters, which assumes the placeholder starts at index 13.
      s = s.substring(0, 13)+(new String(m_buf, 13, 4));
      sO = mpnlOption.getLicenseString(mcmbApp.getSelectedItem().toString());
    }
    m_buf = null;
    return s+(sO==null?"":("-"+sO));
  }

  /**
   * Builds a 35-character layout 2 number in a char buffer: five groups split by '-' at indices 5,
   * 11, 17, 23 and 29, mixing version, users, platform, random characters and checksums.
   */
  private String handleCreateLicenseNumberVersion2() {
    char m_buf[] = new char[35];
    m_buf[0] = LicenseConstants.APP_ID[mcmbApp.getSelectedIndex()].charAt(0);
    m_buf[1] = LicenseConstants.APP_ID[mcmbApp.getSelectedIndex()].charAt(1);
    try {
      if (mtfVersion.isEnabled()) {
        // Parsing only checks that the text is numeric; a failure throws and the catch below
        // returns the error text.
        Integer.parseInt(mtfVersion.getText());
        for (int i = 2; i <= 4; i++) m_buf[i] = '0';
        // The version is right-aligned over indices 2 to 4 on a zero background, so "7" gives
        // "007" and "12" gives "012".
        for (int i = mtfVersion.getText().length()-1, k = 0; i >= 0; i--, k++) m_buf[4-k] = mtfVersion.getText().charAt(i);
      } else for (int i = 2; i <= 4; i++) m_buf[i] = LLicenseUtil.random();
      m_buf[5] = '-';
      if (mtfUsers.isEnabled()) {
        Integer.parseInt(mtfUsers.getText());
        for (int i = 6; i <= 9; i++) m_buf[i] = '0';
        // Users are right-aligned over indices 6 to 9 the same way: "25" gives "0025".
        for (int i = mtfUsers.getText().length()-1, k = 0; i >= 0; i--, k++) m_buf[9-k] = mtfUsers.getText().charAt(i);
      } else for (int i = 6; i <= 9; i++) m_buf[i] = LLicenseUtil.random();
      if (mcmbPlatform.isEnabled()) {
        String tmp = (String)mcmbPlatform.getSelectedItem();
        int iM = LicenseConstants.PLATFORM.length;
        for (int i = 0; i < iM; i++) {
          if (LicenseConstants.PLATFORM[i].equals(tmp)) {
            m_buf[10] = LicenseConstants.PLATFORM_ID[i].charAt(0);
            break;
          }
        }
      } else m_buf[10] = 'Y';
      m_buf[11] = '-';
      m_buf[12] = LLicenseUtil.random();
      // The checksums form a chain: 15 uses 14, 16 uses 15, 20 uses 13 and 16, 24 uses 20, and 28
      // uses 24, so reordering these assignments changes the result.
      m_buf[13] = LLicenseUtil.checkSum(m_buf[3], m_buf[7], m_buf[12]);
      m_buf[14] = LLicenseUtil.checkSum(m_buf[1], m_buf[3], m_buf[6], m_buf[7], m_buf[10]);
      m_buf[15] = LLicenseUtil.checkSum(m_buf[7], m_buf[10], m_buf[14]);
      m_buf[16] = LLicenseUtil.checkSum(m_buf[0], m_buf[1], m_buf[2], m_buf[3], m_buf[7], m_buf[10], m_buf[12], m_buf[15]);
      m_buf[17] = '-';
      m_buf[18] = LLicenseUtil.random();
      m_buf[19] = LLicenseUtil.random();
      m_buf[20] = LLicenseUtil.checkSum(m_buf[2], m_buf[13], m_buf[16]);
      m_buf[21] = LLicenseUtil.checkSum(m_buf[10], m_buf[12], m_buf[19]);
      m_buf[22] = LLicenseUtil.random();
      m_buf[23] = '-';
      m_buf[24] = LLicenseUtil.checkSum(m_buf[1], m_buf[3], m_buf[20]);
      m_buf[25] = LLicenseUtil.random();
      m_buf[26] = LLicenseUtil.random();
      m_buf[27] = LLicenseUtil.random();
      m_buf[28] = LLicenseUtil.checkSum(m_buf[18], m_buf[22], m_buf[24], m_buf[25]);
      m_buf[29] = '-';
      m_buf[30] = LLicenseUtil.random();
      m_buf[31] = LLicenseUtil.random();
      m_buf[32] = LLicenseUtil.random();
      m_buf[33] = LLicenseUtil.random();
      m_buf[34] = LLicenseUtil.random();
      // The finished buffer goes to the option panel before it becomes a string, so any change it
      // makes to the array appears in the returned number.
      mpnlOption.setApplicationSpecifics(m_buf, mcmbApp.getSelectedItem().toString());
    }
    catch (Exception _e) {m_buf = ("*** Error ***").toCharArray();}
    return new String(m_buf);
  }

  /**
   * Example: Days "30" adds 30 × 86,400,000 = 2,592,000,000 ms to the current time and shows that
   * date as yyyy-MM-dd.
   */
  private void handleUpdateExpire() {
    Date d = null;
    try {d = new Date(Calendar.getInstance().getTime().getTime()+Long.parseLong(mtfDays.getText())*24L*60L*60L*1000L);} catch (Exception _e) {}
    // An unparsable day count shows a single space, which keeps the label's height steady.
    mlblExpire.setText(d == null ? " " : LLicenseUtil.getTime(d, "yyyy-MM-dd"));
    d = null;
  }

  /**
   * Starts from an empty table so a missing or unreadable file simply means no stored versions;
   * all errors are ignored.
   */
  private void loadVersionFromFile() {
    ObjectInputStream inputStream = null;
    Object obj = null;
    mhsVersion = new Hashtable<String, String>();
    try {
      inputStream = new ObjectInputStream(new FileInputStream(new File("vi.data")));
      obj = (Object)inputStream.readObject();
      // The table is replaced only when the file holds a Hashtable; any other object leaves the
      // empty one in place.
      if (obj != null && obj instanceof Hashtable) {
        mhsVersion = (Hashtable)obj;
      }
      inputStream.close();
    } catch (Exception _e) {}
    inputStream = null;
    obj = null;
  }

  /**
   * Builds the window, which also loads stored versions, then shows it.
   */
  public static void main(String args[]) {
    LicenseMaker frame = new LicenseMaker();
    frame.setVisible(true);
  }

  /**
   * Rewrites the whole table to the same file each time; write failures are silently ignored, so
   * versions may not persist.
   */
  private void saveVersionToFile() {
    ObjectOutputStream os = null;
    try {
      os = new ObjectOutputStream(new FileOutputStream(new File("vi.data")));
      os.writeObject(mhsVersion);
      os.close();
    } catch (Exception _e) {}
    os = null;
  }
}
