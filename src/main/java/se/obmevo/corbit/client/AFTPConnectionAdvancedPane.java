/*
 * Builds the advanced FTP settings grid and keeps its controls in step with the setup pane's
 * connection type. The constructor stores the setup pane, lays out the rows through
 * fillMainContent, then listens to the setup pane's connection-type property and applies the
 * current type once, so the enabled state is right before any change. Each control is created on
 * the first call of its getter, which also attaches the listener from getInvalidationListener; the
 * public getters and setters read and write those controls, and clearImpl puts each of them back
 * to its default. getPort falls back to the type's default port when the text is not a number.
 */
package se.obmevo.corbit.client;

import javafx.collections.FXCollections;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import se.obmevo.core.ftp.FTPConnectionType;
import se.obmevo.core.ftp.FTPSConnectionStrategy;
import se.obmevo.core.ftp.FTPTransferType;
import se.obmevo.fx.AChangePane;
import se.obmevo.fx.BToggleSwitch;
import se.obmevo.fx.util.CommonFXUIUtil;
import se.obmevo.util.TextUtil;

/**
 * Advanced FTP settings shared by sources and actions: port, passive mode, transfer type, wire
 * encoding and the FTPS connection strategy. Subclasses add rows after these in fillMainContent.
 * Rows that do not apply to the connection type chosen in the setup pane are disabled.
 */
public abstract class AFTPConnectionAdvancedPane extends AChangePane
{
	/**
	 * Set once in the constructor; the connection type it reports decides which controls are
	 * enabled and which default port clearImpl and getPort use.
	 */
	private AFTPConnectionSetupPane mpnlSetup;
	private TextField mtfPort;
	private BToggleSwitch mtogglePassive;
	private FTPTransferTypeComboBox mcmbTransferType;
	private TextField mtfEncoding;
	private ComboBox<FTPSConnectionStrategy> mcmbStrategy;

	public AFTPConnectionAdvancedPane(AFTPConnectionSetupPane setupPane)
	{
		// Assigned first, because the listener registration below and clearImpl both read the
		// setup pane.
		mpnlSetup = setupPane;
		getStyleClass().add("ftp-advanced-container");
		GridPane pnl = new GridPane();
		pnl.getStyleClass().add("grid-content");
		// Lets the grid grow past its preferred width to fill the space its parent gives it.
		pnl.setMaxWidth(Double.MAX_VALUE);
		// Starts at row 0. An override in a subclass runs here, before the subclass's own field
		// initializers and constructor body, so it should reach its controls through getters that
		// create them on first call, as this class does.
		fillMainContent(pnl, 0);
		getChildren().add(pnl);

		// The listener sees only later changes; the call after it applies the type already
		// selected when the pane is built, so for SFTP passive mode and transfer type are disabled
		// at once.
		mpnlSetup.ftpConnectionTypeProperty().addListener((o, oldV, newV) -> connectionTypeChanged(newV));
		connectionTypeChanged(mpnlSetup.getConnectionType());
	}

	@Override
	protected void clearImpl()
	{
		// The port follows the connection type at the moment of clearing: 22 for SFTP, 21 for any
		// other type, null included.
		getTextFieldPort().setText("" + getDefaultPort(mpnlSetup.getConnectionType()));
		getTogglePassive().setSelected(true);
		getComboTransferType().setValue(FTPTransferType.AUTO);
		getTextFieldEncoding().setText("UTF-8");
		getComboStrategy().setValue(FTPSConnectionStrategy.IMPLICIT_SSL);
	}

	private void connectionTypeChanged(FTPConnectionType type)
	{
		// SFTP disables passive mode and transfer type; the strategy combo is enabled only for
		// FTPS. For plain FTP, passive and transfer type stay enabled and the strategy is
		// disabled. The port text is left as it is.
		boolean fSFTP = type == FTPConnectionType.SFTP;
		getTogglePassive().setDisable(fSFTP);
		getComboTransferType().setDisable(fSFTP);
		getComboStrategy().setDisable(type != FTPConnectionType.FTPS);
	}

	/**
	 * Adds the shared rows from iRow on and returns the next free row.
	 */
	protected int fillMainContent(GridPane pnl, int iRow)
	{
		GridPane.setHgrow(getTextFieldPort(), Priority.ALWAYS);
		// Each addRow puts the label in column 0 and the control in column 1; iRow++ yields the
		// row in use and then moves on, so starting at 0 the five rows are 0 to 4 and 5 is
		// returned.
		pnl.addRow(iRow++, new Label(TextUtil.get("port")), getTextFieldPort());
		// The passive toggle takes column 0 spanning two columns and one row; the name passed
		// along is built from the runtime class, so each subclass passes a different one.
		pnl.add(CommonFXUIUtil.createToggleContainer(getTogglePassive(), this.getClass().getName() + "main"), 0, iRow++, 2, 1);
		pnl.addRow(iRow++, new Label(TextUtil.get("ftpTransferType")), getComboTransferType());
		pnl.addRow(iRow++, new Label(TextUtil.get("encodingPrompt")), getTextFieldEncoding());
		pnl.addRow(iRow++, new Label(TextUtil.get("ftpConnectionStrategy")), getComboStrategy());
		return iRow;
	}

	private ComboBox<FTPSConnectionStrategy> getComboStrategy()
	{
		if (mcmbStrategy == null)
		{
			mcmbStrategy = new ComboBox<>(FXCollections.observableArrayList(FTPSConnectionStrategy.values()));
			// The cell factory renders the drop-down list and the button cell renders the chosen
			// value; both are set so the open list and the closed box show the same texts.
			mcmbStrategy.setCellFactory(lv -> new StrategyCell());
			mcmbStrategy.setButtonCell(new StrategyCell());
			// The value is set before the listener is added, so building the combo does not fire
			// it; the port, encoding and passive controls keep the same order.
			mcmbStrategy.setValue(FTPSConnectionStrategy.IMPLICIT_SSL);
			mcmbStrategy.valueProperty().addListener(getInvalidationListener());
		}
		return mcmbStrategy;
	}

	private FTPTransferTypeComboBox getComboTransferType()
	{
		if (mcmbTransferType == null)
		{
			mcmbTransferType = new FTPTransferTypeComboBox();
			mcmbTransferType.valueProperty().addListener(getInvalidationListener());
		}
		return mcmbTransferType;
	}

	private static int getDefaultPort(FTPConnectionType type)
	{
		// 22 for SFTP, 21 for FTP, FTPS and null.
		return type == FTPConnectionType.SFTP ? 22 : 21;
	}

	public String getEncoding()
	{
		return getTextFieldEncoding().getText();
	}

	public FTPSConnectionStrategy getFTPSConnectionStrategy()
	{
		return getComboStrategy().getValue();
	}

	/**
	 * A port that is not a number gives the connection type's default port.
	 */
	public int getPort()
	{
		try
		{
			// Surrounding spaces are trimmed, so " 2121 " gives 2121; the range of the number is
			// not checked here.
			return Integer.parseInt(getTextFieldPort().getText().trim());
		}
		catch (NumberFormatException e)
		{
			// Empty or non-numeric text, such as "abc", gives 22 when the setup pane shows SFTP
			// and 21 otherwise.
			return getDefaultPort(mpnlSetup.getConnectionType());
		}
	}

	private TextField getTextFieldEncoding()
	{
		if (mtfEncoding == null)
		{
			mtfEncoding = new TextField("UTF-8");
			mtfEncoding.setPromptText(TextUtil.get("encodingPrompt"));
			mtfEncoding.textProperty().addListener(getInvalidationListener());
		}
		return mtfEncoding;
	}

	private TextField getTextFieldPort()
	{
		if (mtfPort == null)
		{
			// Starts at 21 whatever the connection type; clearImpl and setPort replace it.
			mtfPort = new TextField("21");
			mtfPort.setPrefColumnCount(6);
			mtfPort.textProperty().addListener(getInvalidationListener());
		}
		return mtfPort;
	}

	private BToggleSwitch getTogglePassive()
	{
		if (mtogglePassive == null)
		{
			mtogglePassive = new BToggleSwitch();
			mtogglePassive.setText(TextUtil.get("passiveFTP"));
			mtogglePassive.setSelected(true);
			mtogglePassive.selectedProperty().addListener(getInvalidationListener());
		}
		return mtogglePassive;
	}

	public FTPTransferType getTransferType()
	{
		return getComboTransferType().getValue();
	}

	public boolean isPassive()
	{
		return getTogglePassive().isSelected();
	}

	public void setEncoding(String strEncoding)
	{
		getTextFieldEncoding().setText(strEncoding);
	}

	public void setFTPSConnectionStrategy(FTPSConnectionStrategy strategy)
	{
		getComboStrategy().setValue(strategy);
	}

	public void setPassive(boolean fPassive)
	{
		getTogglePassive().setSelected(fPassive);
	}

	public void setPort(int iPort)
	{
		getTextFieldPort().setText("" + iPort);
	}

	public void setTransferType(FTPTransferType type)
	{
		getComboTransferType().setValue(type);
	}

	private static class StrategyCell extends ListCell<FTPSConnectionStrategy>
	{
		@Override
		protected void updateItem(FTPSConnectionStrategy item, boolean empty)
		{
			super.updateItem(item, empty);
			// Cells are reused, so an empty cell must have its text cleared. AUTH_SSL and AUTH_TLS
			// get their own keys; every other strategy, IMPLICIT_SSL included, gets the
			// implicit-SSL text.
			setText(empty || item == null ? "" : TextUtil.get(item == FTPSConnectionStrategy.AUTH_SSL ? "ftpStrategyAuthSSL"
					: item == FTPSConnectionStrategy.AUTH_TLS ? "ftpStrategyAuthTLS" : "ftpStrategyImplicitSSL"));
		}
	}
}
