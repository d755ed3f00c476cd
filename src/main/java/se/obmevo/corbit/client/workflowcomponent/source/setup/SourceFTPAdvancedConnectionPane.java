package se.obmevo.corbit.client.workflowcomponent.source.setup;

import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import se.obmevo.corbit.client.AFTPConnectionAdvancedPane;
import se.obmevo.corbit.client.AFTPConnectionSetupPane;
import se.obmevo.fx.BToggleSwitch;
import se.obmevo.fx.util.CommonFXUIUtil;
import se.obmevo.util.TextUtil;

/**
 * Advanced FTP settings for a source. Adds a server folder and toggles for scanning subfolders,
 * invisible files and zero sized files below the base class rows.
 */
public class SourceFTPAdvancedConnectionPane extends AFTPConnectionAdvancedPane
{
  private Label mlblFolder;
  private TextField mtfFolder;
  private BToggleSwitch mchbScanSubfolders;
  private BToggleSwitch mchbHandleInvisible;
  private BToggleSwitch mchbHandleZeroSized;

  /**
   * @param setupPane the owning pane
   */
  public SourceFTPAdvancedConnectionPane(AFTPConnectionSetupPane setupPane)
  {
    super(setupPane);
  }

  /**
   * @see se.obmevo.corbit.client.AFTPConnectionAdvancedPane#clearImpl()
   */
  @Override
  protected void clearImpl()
  {
    super.clearImpl();
    // Only the folder is reset here; the three toggles keep their state.
    getTextFieldFolder().setText("");
  }

  /**
   * @see se.obmevo.corbit.client.AFTPConnectionAdvancedPane#fillMainContent(javafx.scene.layout.GridPane, int)
   */
  @Override
  protected int fillMainContent(GridPane pnl, int iRow)
  {
    // The base class rows come first. The returned row is where these fields begin.
    iRow = super.fillMainContent(pnl, iRow);
    // The label and all three toggle containers get the same key, the class name plus "main".
    CommonFXUIUtil.bindWidth(getLabelFolder(), this.getClass().getName() + "main");
    pnl.add(getLabelFolder(), 0, iRow, 1, 1);
    GridPane.setHgrow(getTextFieldFolder(), Priority.ALWAYS);
    GridPane.setFillWidth(getTextFieldFolder(), true);
    // The folder goes in column 1 of the label's row. Each toggle then takes a row spanning both
    // columns. Starting at row 4, the folder uses row 4, the toggles rows 5 to 7, and 8 is
    // returned.
    pnl.add(getTextFieldFolder(), 1, iRow++, 1, 1);
    pnl.add(CommonFXUIUtil.createToggleContainer(getToggleScanSubfolders(), this.getClass().getName() + "main"), 0, iRow++, 2, 1);
    pnl.add(CommonFXUIUtil.createToggleContainer(getToggleHandleInvisible(), this.getClass().getName() + "main"), 0, iRow++, 2, 1);
    pnl.add(CommonFXUIUtil.createToggleContainer(getToggleHandleZeroSized(), this.getClass().getName() + "main"), 0, iRow++, 2, 1);
    return iRow;
  }

  /**
   * @return the folder to use on the server
   */
  public String getFolder()
  {
    return getTextFieldFolder().getText();
  }

  private Label getLabelFolder()
  {
    if (this.mlblFolder == null)
    {
      this.mlblFolder = new Label(TextUtil.get("folder"));
    }
    return this.mlblFolder;
  }

  /**
   * @return the folder text field
   */
  private TextField getTextFieldFolder()
  {
    if (this.mtfFolder == null)
    {
      this.mtfFolder = new TextField();
      this.mtfFolder.setMaxWidth(Double.MAX_VALUE);
      this.mtfFolder.setPromptText(TextUtil.get("ftpFolderPrompt"));
      // Folder edits notify the base class invalidation listener, as every toggle change does.
      this.mtfFolder.textProperty().addListener(getInvalidationListener());
    }
    return this.mtfFolder;
  }

  /**
   * @return the toggle for handling invisible files
   */
  public BToggleSwitch getToggleHandleInvisible()
  {
    if (this.mchbHandleInvisible == null)
    {
      this.mchbHandleInvisible = new BToggleSwitch();
      this.mchbHandleInvisible.setText(TextUtil.get("handleInvisible"));
      this.mchbHandleInvisible.selectedProperty().addListener(getInvalidationListener());
    }
    return this.mchbHandleInvisible;
  }

  /**
   * @return the toggle for handling zero sized files
   */
  public BToggleSwitch getToggleHandleZeroSized()
  {
    if (this.mchbHandleZeroSized == null)
    {
      this.mchbHandleZeroSized = new BToggleSwitch();
      this.mchbHandleZeroSized.setText(TextUtil.get("handleZeroSized"));
      this.mchbHandleZeroSized.selectedProperty().addListener(getInvalidationListener());
    }
    return this.mchbHandleZeroSized;
  }

  /**
   * @return the toggle for scanning sub folders
   */
  private BToggleSwitch getToggleScanSubfolders()
  {
    if (this.mchbScanSubfolders == null)
    {
      this.mchbScanSubfolders = new BToggleSwitch();
      this.mchbScanSubfolders.setText(TextUtil.get("scanSubfolders"));
      this.mchbScanSubfolders.selectedProperty().addListener(getInvalidationListener());
    }
    return this.mchbScanSubfolders;
  }

  /**
   * @return true if any invisible file should be handled in list of file names
   */
  public boolean isHandlingInvisible()
  {
    return getToggleHandleInvisible().isSelected();
  }

  /**
   * @return true if any zero sized file should be handled in list of file names
   */
  public boolean isHandlingZeroSized()
  {
    return getToggleHandleZeroSized().isSelected();
  }

  /**
   * @return true if scanning also should take place in sub folders
   */
  public boolean isScanningSubfolders()
  {
    return getToggleScanSubfolders().isSelected();
  }

  /**
   * @param strFolder the folder to use at server
   */
  public void setFolder(String strFolder)
  {
    getTextFieldFolder().setText(strFolder);
  }

  /**
   * @param bHandleInvisible true to handle any invisible file in list of file names
   */
  public void setHandleInvisible(boolean bHandleInvisible)
  {
    getToggleHandleInvisible().setSelected(bHandleInvisible);
  }

  /**
   * @param bHandleZeroSized true to handle any zero sized file in list of file names 
   */
  public void setHandleZeroSized(boolean bHandleZeroSized)
  {
    getToggleHandleZeroSized().setSelected(bHandleZeroSized);
  }

  /**
   * @param bScanSubfolders true to also scan sub folders
   */
  public void setScanSubfolders(boolean bScanSubfolders)
  {
    getToggleScanSubfolders().setSelected(bScanSubfolders);
  }
}
