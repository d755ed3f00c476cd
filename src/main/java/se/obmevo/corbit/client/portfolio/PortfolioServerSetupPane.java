/*
 * Editor pane for one portfolio server model: name and description, host and port, and a choice
 * between API key login and user/password login. dataModelChanged copies a model into the fields,
 * and updateToDataModel copies them back, keeping only the credentials of the selected login type.
 * Each getter builds its component on first call and caches it, so every caller gets the same
 * instance. Edits are fed to the base class's invalidation listener. A status area at the bottom
 * of the dialog shows the edited model's connection node and swaps it whenever that model reports
 * a new one.
 */
package se.obmevo.corbit.client.portfolio;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.controlsfx.control.textfield.CustomPasswordField;
import org.controlsfx.control.textfield.CustomTextField;

import se.obmevo.corbit.client.ACorbitTransferableSetupPane;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.NameDescription;
import se.obmevo.corbit.common.portfolio.PortfolioLoginType;
import se.obmevo.corbit.common.portfolio.PortfolioServerModel;
import se.obmevo.fx.LFXUtil;
import se.obmevo.fx.TooltipBinding;
import se.obmevo.util.TextUtil;

public class PortfolioServerSetupPane extends ACorbitTransferableSetupPane<PortfolioServerModel>
{
  
  private VBox mpnlContent;
  private NameDescription mpnlNameDescription;
  
  private Label mlblServer;
  private CustomTextField mtfServer;
  private CustomTextField mtfPort;
  
  private Label mlblLogin;
  private RadioButton mrbtnLoginUser;
  private RadioButton mrbtnLoginAPIKey;
  private ToggleGroup mgrpLogin;
  private CustomTextField mtfUserLogin;
  private CustomPasswordField mtfUserPassword;
  private CustomTextField mtfLoginAPIKey;
  
  private BorderPane mpnlConnectionStatus;
  
  /**
   * One shared instance, so the object added to a model can later be removed from that same model
   * when editing moves to another one.
   */
  private PropertyChangeListener mlistenerConnectionNode;
  
  
  public PortfolioServerSetupPane()
  {
    this.getStyleClass().addAll(
        "connection-setup-container", 
        "portfolio");
    this.getChildren().add(this.getPaneContent());
    
    // Bind the base class properties to this class
    this.windowTitleProperty().bind(this.getNameAndDescription().nameProperty());
    // The status pane fills the dialog's bottom area; its right slot is set for each edited model
    // below.
    this.dialogBottomProperty().set(this.getPaneConnectionStatus());
    
    // Listen to model changes so we can register / unregister for connection change notifications
    this.editingDataModelProperty().addListener(
        (observable, oldValue, newValue) ->
    {
      // The connection-node listener moves from the previous model to the new one, so only the
      // model being edited can update the status area.
      if(oldValue != null && oldValue instanceof ClientPortfolioServerModel == true)
      {
        oldValue.removePropertyChangeListener("nodeConnection", this.getListenerConnectionNode());
      }
      if(newValue != null && newValue instanceof ClientPortfolioServerModel == true)
      {
        newValue.addPropertyChangeListener("nodeConnection", this.getListenerConnectionNode());
      }
      
      // Shows the new model's current node at once, because the listener only fires on later
      // changes; with no model the slot is emptied.
      this.getPaneConnectionStatus().setRight(
          newValue == null ? null : ((ClientPortfolioServerModel) newValue).getConnectionNode());
    });
  }
  
  // ---------------------------------------------------------------------------------
  // Data
    
  protected void clearImpl()
  {
    this.getNameAndDescription().clear();
    
    this.getTextFieldServer().clear();
    this.getTextFieldPort().clear();
    
    this.getTextFieldLoginUserName().clear();
    this.getTextFieldPassword().clear();
    this.getTextFieldLoginAPIKey().clear();
    // API key login is the default after clearing; through the visibility bindings this shows the
    // API key field and hides the user name and password fields.
    this.getToggleGroupLogin().selectToggle(this.getRadioLoginAPIKey());
  }
  
  @Override
  protected void dataModelChanged(PortfolioServerModel model)
  {
    super.dataModelChanged(model);
    // Every field is filled from the model, including the credentials of the login type not in
    // use; each setText also reaches the invalidation listener registered on that field.
    this.getNameAndDescription().setName(model.getName());
    this.getNameAndDescription().setDescription(model.getDescription());
    
    this.getTextFieldServer().setText(model.getHost());
    // The numeric port becomes text here and is parsed back by getPort when the fields are copied
    // into the model.
    this.getTextFieldPort().setText(String.valueOf(model.getPortfolioServerPort()));
    
    // Only PortfolioLoginType.API selects the API key radio; any other login type selects the user
    // login radio.
    this.getToggleGroupLogin().selectToggle(model.getPortfolioLoginType() == PortfolioLoginType.API
        ? this.getRadioLoginAPIKey()
        : this.getRadioLoginUser());
    this.getTextFieldLoginUserName().setText(model.getPortfolioUser());
    this.getTextFieldPassword().setText(model.getPortfolioPassword());
    this.getTextFieldLoginAPIKey().setText(model.getPortfolioLoginAPIKey());
    // Runs last, once every field holds the model's values.
    this.checkEditedConnection();
  }
  
  // ------------------------------------------------------------------------------
  // Components
  
  public Label getLabelServer()
  {
    if(this.mlblServer == null)
    {
      // Built on first call and cached, styled with the title1 class like the login heading.
      this.mlblServer = new Label(TextUtil.get("server"));
      this.mlblServer.getStyleClass().add("title1");
    }
    return this.mlblServer;
  }
  
  public Label getLabelLogin()
  {
    if(this.mlblLogin == null)
    {
      this.mlblLogin = new Label(TextUtil.get("login"));
      this.mlblLogin.getStyleClass().add("title1");
    }
    return this.mlblLogin;
  }

  private PropertyChangeListener getListenerConnectionNode()
  {
    if(this.mlistenerConnectionNode == null)
    {
      this.mlistenerConnectionNode = new PropertyChangeListener()
      {
        @Override
        public void propertyChange(final PropertyChangeEvent evt)
        {
          // The change may be reported off the JavaFX thread, so the node swap is queued with
          // Platform.runLater; the event's new value must be a Node or null for the cast.
          synchronized(PortfolioServerSetupPane.this.getPaneConnectionStatus())
          {
            Platform.runLater(() ->
            {
              PortfolioServerSetupPane.this.getPaneConnectionStatus()
                  .setRight((Node) evt.getNewValue());
            });
          }
        }
      };
    }
    return this.mlistenerConnectionNode;
  }

  @Override
  protected NameDescription getNameAndDescription()
  {
    if(this.mpnlNameDescription == null)
    {
      this.mpnlNameDescription = new NameDescription();
      this.mpnlNameDescription.setMaxWidth(Double.MAX_VALUE);
      // Changes to latestChangeTime reach the same invalidation listener as edits to the other
      // fields.
      this.mpnlNameDescription.latestChangeTimeProperty().addListener(this.getInvalidationListener());
    }
    return this.mpnlNameDescription;
  }
  
  private BorderPane getPaneConnectionStatus()
  {
    if(this.mpnlConnectionStatus == null)
    {
      this.mpnlConnectionStatus = new BorderPane();
      // Left holds the connection status label; the right slot holds the edited model's connection
      // node, set by the constructor's listener and by the connection-node listener.
      this.mpnlConnectionStatus.setLeft(this.getLabelConnectionStatus());
    }
    return this.mpnlConnectionStatus;
  }
  
  protected VBox getPaneContent()
  {
    if(this.mpnlContent == null)
    {
      this.mpnlContent = new VBox();
      this.mpnlContent.getStyleClass().add("item-setup-root-view");
      this.mpnlContent.setMaxWidth(Double.MAX_VALUE);
      this.mpnlContent.setMaxHeight(Double.MAX_VALUE);
      
      HBox pnlLoginType = new HBox();
      pnlLoginType.setAlignment(Pos.CENTER_LEFT);
      pnlLoginType.setSpacing(13);
      pnlLoginType.getStyleClass().addAll("hbox-container", "login-type");
      // The radio order only affects layout; which one is selected comes from the toggle group.
      pnlLoginType.getChildren().addAll(
          this.getRadioLoginAPIKey(),
          this.getRadioLoginUser());
      
      VBox pnlL = new VBox();
      pnlL.setAlignment(Pos.CENTER_LEFT);
      pnlL.setSpacing(13);
      // All three credential fields sit in this column; their visibility bindings show either the
      // API key field or the user name and password pair.
      pnlL.getChildren().addAll(
          this.getTextFieldLoginAPIKey(),
          this.getTextFieldLoginUserName(),
          this.getTextFieldPassword());
      
      // Top to bottom: name and description, server heading, host, port, login heading, login type
      // radios, credential fields.
      this.mpnlContent.getChildren().addAll(
          
          this.getNameAndDescription(),
          
          this.getLabelServer(),
          this.getTextFieldServer(),
          this.getTextFieldPort(),
          
          this.getLabelLogin(),
          pnlLoginType,
          pnlL
          );
    }
    return this.mpnlContent;
  }
  
  public int getPort()
  {
    try
    {
      // Falls back to 8090 when the text is empty, non-numeric or outside int range: "" and "80a"
      // give 8090, and "8443" gives 8443. Surrounding spaces also make parsing fail, so " 80"
      // gives 8090, while "-1" parses and is returned as -1.
      return Integer.parseInt(this.getTextFieldPort().getText());
    }
    catch(Exception e)
    {
      // Ignore
    }
    return 8090;
  }
  
  public RadioButton getRadioLoginAPIKey()
  {
    if(this.mrbtnLoginAPIKey == null)
    {
      this.mrbtnLoginAPIKey = new RadioButton(TextUtil.get("loginAPIKey"));
      // Joining the group on creation keeps the two radios mutually exclusive; the group is
      // created on demand, so the getters can be called in any order.
      this.getToggleGroupLogin().getToggles().add(this.mrbtnLoginAPIKey);
    }
    return this.mrbtnLoginAPIKey;
  }
  
  public RadioButton getRadioLoginUser()
  {
    if(this.mrbtnLoginUser == null)
    {
      this.mrbtnLoginUser = new RadioButton(TextUtil.get("loginUser"));
      // Same group as the API key radio, so selecting one deselects the other.
      this.getToggleGroupLogin().getToggles().add(this.mrbtnLoginUser);
    }
    return this.mrbtnLoginUser;
  }
  
  private CustomTextField getTextFieldLoginAPIKey()
  {
    if(this.mtfLoginAPIKey == null)
    {
      this.mtfLoginAPIKey = new CustomTextField();
      this.mtfLoginAPIKey.setLeft(LFXUtil.createCircleIconPane(16, "icon-decoration", "key"));
      // Every text edit reaches the pane's invalidation listener.
      this.mtfLoginAPIKey.textProperty().addListener(this.getInvalidationListener());
      GridPane.setHgrow(this.mtfLoginAPIKey, Priority.ALWAYS);
      this.mtfLoginAPIKey.setMaxWidth(Double.MAX_VALUE);
      this.mtfLoginAPIKey.setPromptText(TextUtil.get("prompt-apiKey"));
      this.mtfLoginAPIKey.tooltipProperty().bind(new TooltipBinding(this.mtfLoginAPIKey.promptTextProperty()));
      // Disabled together with the pane, and shown only while the API key radio is selected.
      this.mtfLoginAPIKey.disableProperty().bind(this.disabledProperty());
      this.mtfLoginAPIKey.visibleProperty().bind(this.getRadioLoginAPIKey().selectedProperty());
      
      // Registered for transfer under the key portfolioServer.token; the user name, password, port
      // and host fields register under their own keys.
      CorbitClientUtil.registerGeneralTransferComponent(
          this.mtfLoginAPIKey, 
          this, 
          "portfolioServer.token", 
          null);
    }
    return this.mtfLoginAPIKey;
  }
  
  private CustomTextField getTextFieldLoginUserName()
  {
    if(this.mtfUserLogin == null)
    {
      this.mtfUserLogin = new CustomTextField();
      this.mtfUserLogin.setLeft(LFXUtil.createCircleIconPane(16, "icon-decoration", "user"));
      this.mtfUserLogin.textProperty().addListener(this.getInvalidationListener());
      GridPane.setHgrow(this.mtfUserLogin, Priority.ALWAYS);
      this.mtfUserLogin.setMaxWidth(Double.MAX_VALUE);
      this.mtfUserLogin.setPromptText(TextUtil.get("accountLoginPrompt"));
      this.mtfUserLogin.tooltipProperty().bind(new TooltipBinding(this.mtfUserLogin.promptTextProperty()));
      this.mtfUserLogin.disableProperty().bind(this.disabledProperty());
      // Shown only while the user login radio is selected; the password field follows the same
      // radio.
      this.mtfUserLogin.visibleProperty().bind(this.getRadioLoginUser().selectedProperty());
      
      CorbitClientUtil.registerGeneralTransferComponent(
          this.mtfUserLogin, 
          this, 
          "portfolioServer.user", 
          null);
    }
    return this.mtfUserLogin;
  }

  private CustomPasswordField getTextFieldPassword()
  {
    if(this.mtfUserPassword == null)
    {
      this.mtfUserPassword = new CustomPasswordField();
      this.mtfUserPassword.setLeft(LFXUtil.createCircleIconPane(16, "icon-decoration", "password"));
      this.mtfUserPassword.textProperty().addListener(this.getInvalidationListener());
      GridPane.setHgrow(this.mtfUserPassword, Priority.ALWAYS);
      this.mtfUserPassword.setMaxWidth(Double.MAX_VALUE);
      this.mtfUserPassword.setPromptText(TextUtil.get("accountPasswordPrompt"));
      this.mtfUserPassword.tooltipProperty().bind(new TooltipBinding(this.mtfUserPassword.promptTextProperty()));
      this.mtfUserPassword.disableProperty().bind(this.disabledProperty());
      this.mtfUserPassword.visibleProperty().bind(this.getRadioLoginUser().selectedProperty());
      
      CorbitClientUtil.registerGeneralTransferComponent(
          this.mtfUserPassword, 
          this, 
          "portfolioServer.password", 
          null);
    }
    return this.mtfUserPassword;
  }
  
  protected CustomTextField getTextFieldPort()
  {
    if(this.mtfPort == null)
    {
      this.mtfPort = new CustomTextField();
      this.mtfPort.textProperty().addListener(this.getInvalidationListener());
      // Six columns wide; getPort parses this field's text.
      this.mtfPort.setPrefColumnCount(6);
      this.mtfPort.setPromptText(TextUtil.get("port"));
      this.mtfPort.disableProperty().bind(this.disabledProperty());
      this.mtfPort.tooltipProperty().bind(new TooltipBinding(this.mtfPort.promptTextProperty()));
      
      CorbitClientUtil.registerGeneralTransferComponent(
          this.mtfPort, 
          this, 
          "portfolioServer.port", 
          null);
    }
    return this.mtfPort;
  }
  
  protected CustomTextField getTextFieldServer()
  {
    if(this.mtfServer == null)
    {
      this.mtfServer = new CustomTextField();
      this.mtfServer.textProperty().addListener(this.getInvalidationListener());
      this.mtfServer.setLeft(LFXUtil.createCircleIconPane(16, "icon-decoration", "server"));
      this.mtfServer.setPrefColumnCount(25);
      this.mtfServer.setPromptText(TextUtil.get("smtpServerPrompt"));
      this.mtfServer.tooltipProperty().bind(new TooltipBinding(this.mtfServer.promptTextProperty()));
      
      CorbitClientUtil.registerGeneralTransferComponent(
          this.mtfServer, 
          this, 
          "portfolioServer.host", 
          null);
    }
    return this.mtfServer;
  }
  
  public ToggleGroup getToggleGroupLogin()
  {
    if(this.mgrpLogin == null)
    {
      this.mgrpLogin = new ToggleGroup();
      // Switching login type reaches the invalidation listener even when no text changes.
      this.mgrpLogin.selectedToggleProperty().addListener(this.getInvalidationListener());
    }
    return this.mgrpLogin;
  }

// -----------------------------------------------------------------------------------
// Backend
  
  @Override
  public void saveToBackend(PortfolioServerModel mod)
  {
    // Saving is handed to CorbitClientUtil with the model passed in.
    CorbitClientUtil.savePortfolioServerToBackend(mod);
  }
  
  // ----------------------------------------------------------------------------------
  
  @Override
  protected void sceneCreated()
  {
    super.sceneCreated();
  }
  
  // ----------------------------------------------------------------------------------
  
  @Override
  protected void updateToDataModel(PortfolioServerModel model)
  {
    model.setName(this.getNameAndDescription().getName());
    model.setDescription(this.getNameAndDescription().getDescription());
    
    // Host text is stored as typed; the port goes through getPort, so text that cannot be parsed
    // is saved as 8090.
    model.setHost(this.getTextFieldServer().getText());
    model.setPortfolioServerPort(this.getPort());
    // Credentials of the login type not selected are saved as empty strings: with user login
    // selected and "abc" left in the API key field, the model gets the user name and password from
    // their fields and an empty API key.
    model.setPortfolioUser(this.getRadioLoginUser().isSelected()
        ? this.getTextFieldLoginUserName().getText()
        : "");
    model.setPortfolioPassword(this.getRadioLoginUser().isSelected()
        ? this.getTextFieldPassword().getText()
        : "");
    model.setPortfolioLoginAPIKey(this.getRadioLoginAPIKey().isSelected()
        ? this.getTextFieldLoginAPIKey().getText()
        : "");
    // Runs after the model holds the edited values, the same order as in dataModelChanged.
    this.checkEditedConnection();
  }

  // ------------------------------------------------------------------------------------
  
}
