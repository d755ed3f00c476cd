/*
 * Advanced email connection settings: TLS and reset-read-flag toggles, a port field with a button
 * that fills in the protocol's default port, and a mail folder field. The parent SourceEmailPane
 * supplies the protocol, which gives the default port both for the button and for port text that
 * does not parse. Every editor reports changes through the inherited invalidation listener, and
 * the getters and setters read and write the controls directly.
 */
package se.obmevo.corbit.client.workflowcomponent.source.setup;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import se.obmevo.fx.AChangePane;
import se.obmevo.fx.BToggleSwitch;
import se.obmevo.fx.util.CommonFXUIUtil;
import se.obmevo.util.TextUtil;

public class SourceEmailAdvancedPane extends AChangePane
	{
	/**
	 * Parent pane, asked for the current protocol each time a default port is needed.
	 */
	private SourceEmailPane mpnlParent;

	private GridPane mpnlMain;

	private BToggleSwitch mchbTLS;

	private BToggleSwitch mchbResetReadFlag;

	private Label mlblPort;

	private TextField mtfPort;

	private Button mbtnSetDefaultPort;

	private Label mlblFolder;

	private TextField mtfFolder;

	public SourceEmailAdvancedPane(SourceEmailPane parent)
		{
		mpnlParent = parent;
		getChildren().add(getPaneMain());
		}

	/**
	 * Only the folder text is cleared; the port and both toggles keep their values.
	 */
	protected void clearImpl()
		{
		getTextFieldFolder().setText("");
		}

	private Button getButtonSetDefaultPort()
		{
		if (mbtnSetDefaultPort == null)
			{
			mbtnSetDefaultPort = new Button(TextUtil.get("setDefaultPort"));
			// The protocol is read when the button is clicked, not when it is built, so the port
			// follows the parent's current choice.
			mbtnSetDefaultPort.setOnAction(evt -> getTextFieldPort().setText(getEmailPane().getProtocol().getDefaultPort() + ""));
			}
		return mbtnSetDefaultPort;
		}

	public SourceEmailPane getEmailPane()
		{
		return mpnlParent;
		}

	public String getFolder()
		{
		return getTextFieldFolder().getText();
		}

	private Label getLabelFolder()
		{
		if (mlblFolder == null)
			{
			mlblFolder = new Label(TextUtil.get("folder"));
			}
		return mlblFolder;
		}

	private Label getLabelPort()
		{
		if (mlblPort == null)
			{
			mlblPort = new Label(TextUtil.get("port"));
			}
		return mlblPort;
		}

	private GridPane getPaneMain()
		{
		if (mpnlMain == null)
			{
			mpnlMain = new GridPane();
			mpnlMain.setHgap(0);
			mpnlMain.setVgap(8);
			// Rows: 0 is the TLS toggle and 1 the reset-read-flag toggle, both spanning two
			// columns; 2 is the port label beside the port field and button; 3 is the folder label
			// beside the folder field, which alone grows horizontally.
			int iRow = 0;
			mpnlMain.add(CommonFXUIUtil.createToggleContainer(getToggleTLS(), this.getClass().getName() + "main"), 0, iRow++, 2, 1);
			mpnlMain.add(CommonFXUIUtil.createToggleContainer(getToggleResetReadFlag(), this.getClass().getName() + "main"), 0, iRow++, 2, 1);
			CommonFXUIUtil.bindWidth(getLabelPort(), this.getClass().getName() + "main");
			mpnlMain.add(getLabelPort(), 0, iRow, 1, 1);
			HBox pnlPort = new HBox();
			pnlPort.setSpacing(13);
			pnlPort.getChildren().addAll(getTextFieldPort(), getButtonSetDefaultPort());
			mpnlMain.add(pnlPort, 1, iRow++, 1, 1);
			CommonFXUIUtil.bindWidth(getLabelFolder(), this.getClass().getName() + "main");
			mpnlMain.add(getLabelFolder(), 0, iRow, 1, 1);
			GridPane.setHgrow(getTextFieldFolder(), Priority.ALWAYS);
			GridPane.setFillWidth(getTextFieldFolder(), true);
			mpnlMain.add(getTextFieldFolder(), 1, iRow++, 1, 1);
			}
		return mpnlMain;
		}

	/**
	 * Falls back to the protocol's default port when the text is not an int, for example an empty
	 * field or abc; text 993 returns 993.
	 */
	public int getPort()
		{
		try
			{
			return Integer.parseInt(getTextFieldPort().getText());
			}
		catch (Exception e)
			{
			return getEmailPane().getProtocol().getDefaultPort();
			}
		}

	private TextField getTextFieldFolder()
		{
		if (mtfFolder == null)
			{
			mtfFolder = new TextField();
			mtfFolder.setMaxWidth(Double.MAX_VALUE);
			mtfFolder.setPromptText(TextUtil.get("emailFolderPrompt"));
			// Folder, port and toggle edits all feed the inherited invalidation listener.
			mtfFolder.textProperty().addListener(getInvalidationListener());
			}
		return mtfFolder;
		}

	private TextField getTextFieldPort()
		{
		if (mtfPort == null)
			{
			mtfPort = new TextField();
			mtfPort.setPrefColumnCount(5);
			mtfPort.setPromptText(TextUtil.get("port"));
			mtfPort.textProperty().addListener(getInvalidationListener());
			}
		return mtfPort;
		}

	private BToggleSwitch getToggleResetReadFlag()
		{
		if (mchbResetReadFlag == null)
			{
			mchbResetReadFlag = new BToggleSwitch();
			mchbResetReadFlag.setText(TextUtil.get("resetReadFlag"));
			mchbResetReadFlag.selectedProperty().addListener(getInvalidationListener());
			}
		return mchbResetReadFlag;
		}

	private BToggleSwitch getToggleTLS()
		{
		if (mchbTLS == null)
			{
			mchbTLS = new BToggleSwitch();
			mchbTLS.setText(TextUtil.get("useTLS"));
			mchbTLS.selectedProperty().addListener(getInvalidationListener());
			}
		return mchbTLS;
		}

	public boolean isResetReadFlag()
		{
		return getToggleResetReadFlag().isSelected();
		}

	public boolean isTLS()
		{
		return getToggleTLS().isSelected();
		}

	public void setFolder(String folder)
		{
		getTextFieldFolder().setText(folder);
		}

	public void setPort(int iPort)
		{
		// Zero or a negative port shows an empty field, so after setPort(0) a later getPort
		// returns the protocol default.
		getTextFieldPort().setText(iPort <= 0 ? "" : iPort + "");
		}

	public void setResetReadFlag(boolean resetReadFlag)
		{
		getToggleResetReadFlag().setSelected(resetReadFlag);
		}

	public void setTLS(boolean fTLS)
		{
		getToggleTLS().setSelected(fTLS);
		}

	}
