/*
 * Setup pane for an email source: it shows protocol, server address, login and password fields
 * plus an advanced section, and copies their values to and from a SourceEmailModel. Whenever a
 * model is loaded or written back, checkConnection builds a string from the model's connection
 * settings. If that string differs from the last one tested, it raises the thread ID and starts a
 * ConnectionThread. That thread probes the host and port, opens a store, reads the folder's
 * message count and up to ten message summaries, and reports each stage through
 * setConnectionStatus. setConnectionStatus posts the label changes to the JavaFX thread.
 * getCurrentThreadID returns the newest ID for the thread key passed to every thread.
 */
package se.obmevo.corbit.client.workflowcomponent.source.setup;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import javafx.application.Platform;
import javafx.scene.control.ListCell;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Store;

import org.controlsfx.control.textfield.CustomPasswordField;
import org.controlsfx.control.textfield.CustomTextField;

import se.obmevo.LThread;
import se.obmevo.ThreadIDHolder;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.EmailUtil;
import se.obmevo.corbit.client.workflowcomponent.source.ClientSourceEmailModel;
import se.obmevo.corbit.common.AWorkflowSourceModel;
import se.obmevo.corbit.common.wcomponent.source.SourceEmailModel;
import se.obmevo.core.email.EmailLocker;
import se.obmevo.core.email.LEmailUtil;
import se.obmevo.fx.BComboBox;
import se.obmevo.fx.ConnectionStatus;
import se.obmevo.fx.LFXUtil;
import se.obmevo.mail.EmailProtocol;
import se.obmevo.util.CommonUtil;
import se.obmevo.util.TextUtil;

public class SourceEmailPane extends ASourceSetupPane implements ThreadIDHolder
{
  /**
   * Worker that runs one connection test for the model it was given, reporting progress on the
   * enclosing pane's status label. It acts as an EmailLocker when it opens the folder.
   */
  public class ConnectionThread extends LThread implements EmailLocker
  {
    private SourceEmailModel mmod;
    /**
     * The ID goes into the thread name, so ID 3 yields "Email test connection [3]".
     */
    public ConnectionThread(int iID, SourceEmailPane pnl, String strThreadKey, SourceEmailModel mod)
    {
      super(iID, pnl, strThreadKey, "Email test connection [" + iID + "]");
      this.mmod = mod;
    }

    /** 
     * @see se.obmevo.core.email.EmailLocker#getEmailLockerID()
     */
    @Override
    public String getEmailLockerID()
    {
      // Using the thread name gives each test thread a distinct locker ID that carries its number.
      return getName();
    }

    public SourceEmailModel getModel()
    {
      return this.mmod;
    }

    /** 
     * @see se.obmevo.LThread#log(java.util.logging.Level, java.lang.Object[])
     */
    @Override
    public void log(Level level, Object... rgMessage)
    {
      // Joins every non-null message, each prefixed with a space, so ("a", null, 5) becomes " a
      // 5", then sends it to the client log manager at the given level.
      StringBuffer str = new StringBuffer();
      for (Object o : rgMessage)
      {
        if (o != null)
        {
          str.append(" ").append(o.toString());
        }
      }
      CorbitClientUtil.getLogManager().log(level, str.toString());
      str = null;
    }

    /** 
     * @see se.obmevo.LThread#runImpl()
     */
    @Override
    public void runImpl()
    {
      // With an empty server address no test runs, and the status is cleared in the else branch at
      // the end.
      if (getModel().getServerAddress().length() > 0)
      {
        try
        {
          // Waits 450 ms before showing anything. An InterruptedException from any sleepAndCheck
          // ends the thread quietly through the catch blocks.
          sleepAndCheck(450);
          SourceEmailPane.this.setConnectionStatus(ConnectionStatus.CONNECTING, TextUtil.get("connectionStartedAtServerAndPort", new String[] { this.getModel().getServerAddress(), "" + this.getModel().getServerPort() }), null);
          sleepAndCheck(50);
          // Plain reachability check of host and port with a 5000 ms timeout before any login is
          // tried. Failure gives connectionServerError without a tooltip.
          if (CommonUtil.isConnectionOk(getModel().getServerAddress(), getModel().getServerPort(), 5000))
          {
            SourceEmailPane.this.setConnectionStatus(ConnectionStatus.CONNECTING, TextUtil.get("connectionServerOkCheckingUser"),
                            null);
            try
            {
              sleepAndCheck(50);

              // Opens the store with the model's settings and a 4000 ms timeout. A failure here is
              // caught by the outer handler and shown as an authentication error.
              Store store = EmailUtil.openConnection(getModel(), 4000);
              Folder folder = null;
              // An empty folder setting falls back to INBOX.
              String strFolder = getModel().getServerFolder().length() > 0 ? getModel().getServerFolder() : "INBOX";
              try
              {
                folder = store.getFolder(strFolder);
                // Opens the folder read-only under a lock held through try-with-resources, so the
                // lock is released when this block ends, even on error.
                try (LEmailUtil.HostLocker locker = LEmailUtil.lockFolder(this, Folder.READ_ONLY, "Connection test", folder))
                {
                  int iMessageCount = folder.getMessageCount();
                  StringBuffer strTooltip = new StringBuffer();
                  for (int i = 1, iM = Math.min(10, iMessageCount); i <= iM; i++)
                  {
                    if (i > 1)
                    {
                      strTooltip.append("\n");
                    }
                    strTooltip.append(i).append(": ");
                    strTooltip.append(getMessageShortInfo(folder.getMessage(i)));
                  }
                  if (iMessageCount > 10)
                  {
                    strTooltip.append("\n...");
                  }
                  // Success shows the folder's full name and its total message count, not just the
                  // ten listed.
                  SourceEmailPane.this.setConnectionStatus(ConnectionStatus.CONNECTED, TextUtil.get("connectionEmailServerOk", new String[] { folder.getFullName(), iMessageCount + "" }),
                    strTooltip.toString());
                  strTooltip = null;
                }
              }
              catch (Exception e)
              {
                // Any failure while getting, locking or reading the folder is reported as a folder
                // error. It names the folder by full name when the Folder was obtained, otherwise
                // by the requested name.
                SourceEmailPane.this.setConnectionStatus(ConnectionStatus.ERROR, TextUtil.get("connectionEmailServerErrorFolder", new String[] { folder != null ? folder.getFullName() : strFolder }), e.getLocalizedMessage());
              }
              finally
              {
                // The folder is closed without expunging, then the store. Errors here are ignored
                // so they cannot replace the status already shown.
                try
                {
                  if (folder != null && folder.isOpen())
                  {
                    folder.close(false);
                  }
                }
                catch (Exception e)
                {
                  // Ignore, doesnt matter, just in case cleaning
                }
                try
                {
                  store.close();
                }
                catch (Exception e)
                {
                  // Ignore, doesnt matter, just in case cleaning
                }
              }
            }
            catch (InterruptedException iex)
            {
              // interrupted, just leave
            }
            catch (Exception e)
            {
              // Reached when opening the store fails, so the error is shown as an authentication
              // problem with the exception text as tooltip.
              sleepAndCheck(50);
              SourceEmailPane.this.setConnectionStatus(ConnectionStatus.ERROR, TextUtil.get("connectionServerErrorAuthentication"), e.getLocalizedMessage());
            }
          }
          else
          {
            // Host or port not reachable within the timeout.
            SourceEmailPane.this.setConnectionStatus(ConnectionStatus.ERROR, TextUtil.get("connectionServerError", new String[] { this.getModel().getServerAddress(), "" + this.getModel().getServerPort() }),
                            null);
          }
        }
        catch (InterruptedException iex)
        {
          // no worries
        }
        catch (Exception e)
        {
          // Any other failure in the outer block is shown as a server error, with the exception
          // text as tooltip.
          SourceEmailPane.this.setConnectionStatus(ConnectionStatus.ERROR, TextUtil.get("connectionServerError", new String[] { this.getModel().getServerAddress(), "" + this.getModel().getServerPort() }),
                          e.getLocalizedMessage());
        }
      }
      else
      {
        // A null status removes the graphic and the empty text clears the label.
        SourceEmailPane.this.setConnectionStatus(null, "", null);
      }
    }

    /**
     * Builds "sent-time sender: subject" for one tooltip line. On a MessagingException it stops
     * and returns whatever was appended so far.
     */
    private String getMessageShortInfo(Message message)
    {
      StringBuffer str = new StringBuffer();
      try
      {
        str.append(CommonUtil.getTime(message.getSentDate(), "yyyy-MM-dd HH:mm:ss ")); //$NON-NLS-1$
        str.append(message.getFrom()[0].toString());
        str.append(": "); //$NON-NLS-1$
        str.append(message.getSubject());
      }
      catch (MessagingException e)
      {
        // ignored, just as well to get broken information
      }
      return str.toString();
    }
  }

  /**
   * Raised each time a new test starts. It is volatile so that running test threads, which read it
   * through getCurrentThreadID, see the latest value.
   */
  private volatile int CONNECTION_THREAD_ID = 0;
  /**
   * Key passed to each ConnectionThread and matched in getCurrentThreadID.
   */
  private static final String CONNECTION_THREAD_CLASS = "connectionThread";

  private CustomTextField mtfServerAddress;
  private BComboBox<EmailProtocol> mcmbProtocol;
  private CustomTextField mtfUserLogin;
  private CustomPasswordField mtfUserPassword;

  /**
   * Connection string of the last settings tested, so unchanged settings do not start another
   * test.
   */
  private String mstrLastConnection;

  /**
   * Hides the automated and safety-margin scan options, collapses the advanced section and puts
   * the connection status label at the dialog bottom.
   */
  public SourceEmailPane()
  {
    super();
    getScanSetupPane().showAutomatedProperty().set(false);
    getScanSetupPane().showSafetyMarginProperty().set(false);
    getPaneAdvancedContainer().setExpanded(false);
    this.dialogBottomProperty().set(getLabelConnectionStatus());
  }

  /**
   * @see se.obmevo.corbit.client.workflowcomponent.source.setup.ASourceSetupPane#checkCanSave()
   */
  @Override
  public boolean checkCanSave()
  {
    // Saving needs the base checks, a chosen protocol, a server address that is not blank after
    // trimming, and a scan setup that can save.
    if (super.checkCanSave())
    {
      if (getProtocol() != null &&
                      getTextFieldServerAddress().getText().trim().length() > 0 &&
                      getScanSetupPane().canSave())
      {
        return true;
      }
    }
    return false;
  }

  private void checkConnection()
  {
    // A change to any tested setting, such as the password alone, gives a new string and a new
    // test. Identical settings do nothing. The ID is raised even when no model is being edited,
    // but a thread starts only when one is.
    if (mstrLastConnection == null || !mstrLastConnection.equals(getConnectionString()))
    {
      mstrLastConnection = getConnectionString();
      CONNECTION_THREAD_ID++;
      if (getEditingDataModel() != null)
      {
        new ConnectionThread(CONNECTION_THREAD_ID, this, CONNECTION_THREAD_CLASS, (SourceEmailModel)getEditingDataModel()).start();
      }
    }
  }

  /**
   * @see se.obmevo.corbit.client.workflowcomponent.source.setup.ASourceSetupPane#createAdvancedContent()
   */
  @Override
  protected SourceEmailAdvancedPane createAdvancedContent()
  {
    // Changes in the advanced pane feed the same invalidation listener as the main fields.
    SourceEmailAdvancedPane pnl = new SourceEmailAdvancedPane(this);
    pnl.latestChangeTimeProperty().addListener(getInvalidationListener());
    return pnl;
  }

  /**
   * @see se.obmevo.corbit.client.workflowcomponent.source.setup.ASourceSetupPane#createModel()
   */
  @Override
  public AWorkflowSourceModel createModel()
  {
    return new ClientSourceEmailModel();
  }

  /**
   * @see se.obmevo.corbit.client.workflowcomponent.source.setup.ASourceSetupPane#dataModelChanged(se.obmevo.corbit.common.AWorkflowSourceModel)
   */
  @Override
  protected void dataModelChanged(AWorkflowSourceModel mod)
  {
    // The protocol is set before the port, so the model's port overrides any default that
    // updatePort applies when the combo value changes. The status label is then cleared before
    // checkConnection may start a fresh test.
    if (mod != null)
    {
      getTextFieldServerAddress().setText(((SourceEmailModel)mod).getServerAddress());
      getTextFieldUserLogin().setText(((SourceEmailModel)mod).getAccountLogin());
      getTextFieldUserPassword().setText(((SourceEmailModel)mod).getAccountPassword());
      getComboProtocol().setValue(((SourceEmailModel)mod).getProtocol());
      getPaneAdvancedContent().setTLS(((SourceEmailModel)mod).isTLS());
      getPaneAdvancedContent().setPort(((SourceEmailModel)mod).getServerPort());
      getPaneAdvancedContent().setResetReadFlag(((SourceEmailModel)mod).isKeepingReadFlag());
      getPaneAdvancedContent().setFolder(((SourceEmailModel)mod).getServerFolder());
    }
    super.dataModelChanged(mod);
    getLabelConnectionStatus().setText("");
    getLabelConnectionStatus().setGraphic(null);
    getLabelConnectionStatus().setTooltip(null);
    checkConnection();
  }

  /**
   * @see se.obmevo.corbit.client.workflowcomponent.source.setup.ASourceSetupPane#fillContent(javafx.scene.layout.Pane)
   */
  @Override
  protected void fillContent(Pane pnlContent)
  {
    // The order added here is the order the controls appear in the content pane.
    pnlContent.getChildren().addAll(getNameAndDescription(),
                    getComboProtocol(),
                    getTextFieldServerAddress(),
                    getTextFieldUserLogin(),
                    getTextFieldUserPassword(),
                    getPaneScanningContainer(),
                    getPaneAdvancedContainer());
  }

  /**
   * @return the mcmbProtocol
   */
  protected BComboBox<EmailProtocol> getComboProtocol()
  {
    // Created once, holding the four supported protocols, with localized display text.
    if (this.mcmbProtocol == null)
    {
      this.mcmbProtocol = new BComboBox<EmailProtocol>();
      this.mcmbProtocol.getItems().add(EmailProtocol.IMAP);
      this.mcmbProtocol.getItems().add(EmailProtocol.IMAP_SSL);
      this.mcmbProtocol.getItems().add(EmailProtocol.POP);
      this.mcmbProtocol.getItems().add(EmailProtocol.POP_SSL);
      this.mcmbProtocol.setCellFactory(view -> new ListCell<EmailProtocol>() {
        @Override
        protected void updateItem(EmailProtocol item, boolean empty)
        {
          super.updateItem(item, empty);

          // The text update is deferred to a later FX pulse. item and empty are captured from this
          // call.
          Platform.runLater(() -> {
            if (item != null && !empty)
            {
              String strText = "";
              switch (item)
              {
                case POP:
                  strText = TextUtil.get("pop");
                  break;

                case POP_SSL:
                  strText = TextUtil.get("popSSL");
                  break;

                case IMAP:
                  strText = TextUtil.get("imap");
                  break;

                case IMAP_SSL:
                  strText = TextUtil.get("imapSSL");
                  break;
                default:
                  // ignore
                  break;
              }
              setText(strText);
            }
            else
            {
              setText(null);
              setGraphic(null);
            }
          });
        }
      });
      // The button cell comes from the same factory, so the selected value shows the same
      // localized text as the list.
      this.mcmbProtocol.setButtonCell(this.mcmbProtocol.getCellFactory().call(null));
      this.mcmbProtocol.valueProperty().addListener(getInvalidationListener());
      // A protocol change may also replace the port, see updatePort.
      this.mcmbProtocol.valueProperty().addListener((observable, oldValue, newValue) -> updatePort(oldValue, newValue));
      this.mcmbProtocol.setPromptText(TextUtil.get("emailProtocolPrompt"));
    }
    return this.mcmbProtocol;
  }

  /**
   * Joins address, port, login, password, folder and protocol with "-". For example, host "h",
   * port 993, login "u", password "p" and an empty folder give "h-993-u-p--" followed by the
   * protocol. Null parts appear as "null".
   */
  private String getConnectionString()
  {
    SourceEmailModel mod = (SourceEmailModel)getEditingDataModel();
    return new StringBuilder(String.valueOf(mod.getServerAddress())).append("-").append(mod.getServerPort()).append("-").append(mod.getAccountLogin())
                    .append("-").append(mod.getAccountPassword()).append("-").append(mod.getServerFolder()).append("-").append(mod.getProtocol()).toString();
  }

  /**
   * @see se.obmevo.ThreadIDHolder#getCurrentThreadID(java.lang.String)
   */
  @Override
  public int getCurrentThreadID(String strThreadClass)
  {
    // Only the connection key has a tracked ID; any other key gives 0.
    if (CONNECTION_THREAD_CLASS.equals(strThreadClass))
    {
      return CONNECTION_THREAD_ID;
    }
    return 0;
  }

  /**
   * @see se.obmevo.corbit.client.workflowcomponent.source.setup.ASourceSetupPane#getDefaultNameFromUI()
   */
  @Override
  protected String getDefaultNameFromUI()
  {
    // The server address text is used as the default source name.
    return getTextFieldServerAddress().getText();
  }

  /**
   * @return the advanced content pane
   */
  @Override
  protected SourceEmailAdvancedPane getPaneAdvancedContent()
  {
    return (SourceEmailAdvancedPane)super.getPaneAdvancedContent();
  }

  /**
   * @return the selected protocol
   */
  public EmailProtocol getProtocol()
  {
    return getComboProtocol().getValue();
  }

  @Override
  public List<String> getSupportedClassIDs()
  {
    // This pane handles exactly one source class ID.
    return Arrays.asList(new String[] { "system.source.email" });
  }

  /**
   * @return the server address field
   */
  protected CustomTextField getTextFieldServerAddress()
  {
    // The server, login and password fields are created lazily in the same way. Each text change
    // notifies the invalidation listener, and each field grows to fill its grid column.
    if (this.mtfServerAddress == null)
    {
      this.mtfServerAddress = new CustomTextField();
      this.mtfServerAddress.setLeft(LFXUtil.createCircleIconPane(16, "icon-decoration", "server"));
      this.mtfServerAddress.textProperty().addListener(getInvalidationListener());
      GridPane.setHgrow(this.mtfServerAddress, Priority.ALWAYS);
      this.mtfServerAddress.setMaxWidth(Double.MAX_VALUE);
      this.mtfServerAddress.setPromptText(TextUtil.get("emailServerAddressPrompt"));
    }
    return this.mtfServerAddress;
  }

  /**
   * @return the user login field
   */
  protected CustomTextField getTextFieldUserLogin()
  {
    if (this.mtfUserLogin == null)
    {
      this.mtfUserLogin = new CustomTextField();
      this.mtfUserLogin.setLeft(LFXUtil.createCircleIconPane(16, "icon-decoration", "user"));
      this.mtfUserLogin.textProperty().addListener(getInvalidationListener());
      GridPane.setHgrow(this.mtfUserLogin, Priority.ALWAYS);
      this.mtfUserLogin.setMaxWidth(Double.MAX_VALUE);
      this.mtfUserLogin.setPromptText(TextUtil.get("accountLoginPrompt"));
    }
    return this.mtfUserLogin;
  }

  /**
   * @return the user password field
   */
  protected CustomPasswordField getTextFieldUserPassword()
  {
    if (this.mtfUserPassword == null)
    {
      this.mtfUserPassword = new CustomPasswordField();
      this.mtfUserPassword.setLeft(LFXUtil.createCircleIconPane(16, "icon-decoration", "password"));
      this.mtfUserPassword.textProperty().addListener(getInvalidationListener());
      GridPane.setHgrow(this.mtfUserPassword, Priority.ALWAYS);
      this.mtfUserPassword.setMaxWidth(Double.MAX_VALUE);
      this.mtfUserPassword.setPromptText(TextUtil.get("accountPasswordPrompt"));
    }
    return this.mtfUserPassword;
  }

  /**
   * @see se.obmevo.corbit.client.workflowcomponent.source.setup.ASourceSetupPane#sceneCreated()
   */
  @Override
  protected void sceneCreated()
  {
    super.sceneCreated();
  }

  /**
   * Updates the connection status label on the FX thread.
   */
  public void setConnectionStatus(ConnectionStatus status, String strStatus, String strTooltip)
  {
    // Callable from the worker thread because every change is posted to the FX thread. A null
    // status means no graphic, and a new Tooltip replaces the old one on each call.
    Platform.runLater(() -> {
      this.getLabelConnectionStatus().setText(strStatus);
      this.getLabelConnectionStatus().setGraphic(status == null ? null : status.createDefaultGraphic());
      this.getLabelConnectionStatus().setTooltip(new Tooltip(strTooltip));
    });
  }

  /**
   * The port follows the protocol only when it is unset (zero or less) or still equals the old
   * protocol's default. A custom port such as 2525 is kept. If the protocol is cleared while the
   * port is a default, the port becomes -1.
   */
  private void updatePort(EmailProtocol oldValue, EmailProtocol newValue)
  {
    int iPort = getPaneAdvancedContent().getPort();
    if (iPort <= 0 || (oldValue != null && oldValue.getDefaultPort() == iPort))
    {
      // if port was left default, default port is updated when choosing protocol
      getPaneAdvancedContent().setPort(newValue == null ? -1 : newValue.getDefaultPort());
    }
  }

  /**
   * @see se.obmevo.corbit.client.workflowcomponent.source.setup.ASourceSetupPane#updateToDataModel(se.obmevo.corbit.common.AWorkflowSourceModel)
   */
  @Override
  protected void updateToDataModel(AWorkflowSourceModel mod)
  {
    ((SourceEmailModel)mod).setServerAddress(getTextFieldServerAddress().getText());
    ((SourceEmailModel)mod).setAccountLogin(getTextFieldUserLogin().getText());
    ((SourceEmailModel)mod).setAccountPassword(getTextFieldUserPassword().getText());
    ((SourceEmailModel)mod).setProtocol(getProtocol());
    ((SourceEmailModel)mod).setTLS(getPaneAdvancedContent().isTLS());
    ((SourceEmailModel)mod).setServerPort(getPaneAdvancedContent().getPort());
    ((SourceEmailModel)mod).setKeepReadFlag(getPaneAdvancedContent().isResetReadFlag());
    ((SourceEmailModel)mod).setServerFolder(getPaneAdvancedContent().getFolder());
    super.updateToDataModel(mod);
    // Runs after all fields are written to the model and the base class has updated it.
    checkConnection();
  }
}
