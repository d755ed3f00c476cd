/*
 * Adds three toggles and a part-upload size field to the FTP advanced connection settings, laid
 * out beneath the parent's rows. Each control is created on the first call to its getter, and each
 * registers the shared invalidation listener, so any edit marks the pane as changed. The
 * part-upload size is kept in step with its toggle: the getter yields -1 when the toggle is off or
 * the text is not an integer. The setter turns the toggle off and blanks the field for any value
 * of zero or less.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import se.obmevo.corbit.client.AFTPConnectionAdvancedPane;
import se.obmevo.corbit.client.AFTPConnectionSetupPane;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.fx.BToggleSwitch;
import se.obmevo.fx.control.MacroTextField;
import se.obmevo.fx.util.CommonFXUIUtil;
import se.obmevo.util.TextUtil;

public class ActionFTPAdvancedConnectionPane extends AFTPConnectionAdvancedPane
{
	private BToggleSwitch				mchbFileSizeCheck;
	private BToggleSwitch				mchbIgnoreSurroundingSourceFolder;
	private BToggleSwitch				mchbPartUpload;

	private MacroTextField				mtfPartUploadSize;

	public ActionFTPAdvancedConnectionPane(AFTPConnectionSetupPane parent)
	{
		super(parent);
	}

	@Override
	protected void clearImpl()
	{
		super.clearImpl();
	}

	@Override
	protected int fillMainContent(GridPane pnl, int iRow)
	{
		// The parent fills its rows first and returns the next free row index, so the rows added
		// here always come after them.
		iRow = super.fillMainContent(pnl, iRow);

		HBox pnlContainer = null;

		// Each toggle gets its own row spanning two columns, and the returned row index moves past
		// all three.
		pnlContainer = CommonFXUIUtil.createToggleContainer(getToggleIgnoreSurroundingSourceFolder(), this.getClass().getName() + "main");
		pnl.add(pnlContainer, 0, iRow++, 2, 1);

		pnlContainer = CommonFXUIUtil.createToggleContainer(getToggleFileSizeCheck(), this.getClass().getName() + "main");
		pnl.add(pnlContainer, 0, iRow++, 2, 1);

		pnlContainer = CommonFXUIUtil.createToggleContainer(getTogglePartUpload(), this.getClass().getName() + "main");
		// The size field goes inside the part-upload toggle's container, so it shares that
		// toggle's row.
		pnlContainer.getChildren().add(getInputPartUpload());
		pnl.add(pnlContainer, 0, iRow++, 2, 1);

		return iRow;
	}

	/**
	 * The size is parsed from the field only while the toggle is on; for example "4096" gives
	 * 4096, while macro text or "abc" fails to parse and gives -1, as does an off toggle.
	 */
	public int getFilePartUpload()
	{
		try
		{
			return getTogglePartUpload().isSelected() ? Integer.parseInt(getInputPartUpload().getText()) : -1;
		} catch (Exception e)
		{
			return -1;
		}
	}

	public MacroTextField getInputPartUpload()
	{
		if (mtfPartUploadSize == null)
		{
			mtfPartUploadSize = new MacroTextField(CorbitClientUtil.getMacroListFull());
			mtfPartUploadSize.setPrefColumnCount(6);

			Label lblUnit = new Label();
			lblUnit.setText(TextUtil.get("fileSizeUnitByte"));
			lblUnit.getStyleClass().add("label-unit");

			mtfPartUploadSize.setRight(lblUnit);

			mtfPartUploadSize.textProperty().addListener(getInvalidationListener());

			GridPane.setHgrow(mtfPartUploadSize, Priority.ALWAYS);
			mtfPartUploadSize.setMaxWidth(Double.MAX_VALUE);

			// The field is disabled whenever the part-upload toggle is off; because the property
			// is bound, calling setDisable on it directly would throw.
			mtfPartUploadSize.disableProperty().bind(getTogglePartUpload().selectedProperty().not());
		}

		return mtfPartUploadSize;
	}

	public BToggleSwitch getToggleFileSizeCheck()
	{
		if (mchbFileSizeCheck == null)
		{
			mchbFileSizeCheck = new BToggleSwitch();
			mchbFileSizeCheck.setText(TextUtil.get("fileSizeCheck"));

			mchbFileSizeCheck.selectedProperty().addListener(getInvalidationListener());
		}

		return mchbFileSizeCheck;
	}

	public BToggleSwitch getToggleIgnoreSurroundingSourceFolder()
	{
		if (mchbIgnoreSurroundingSourceFolder == null)
		{
			mchbIgnoreSurroundingSourceFolder = new BToggleSwitch();
			mchbIgnoreSurroundingSourceFolder.setText(TextUtil.get("ignoreSurroundingSourceFolder"));

			mchbIgnoreSurroundingSourceFolder.selectedProperty().addListener(getInvalidationListener());
		}

		return mchbIgnoreSurroundingSourceFolder;
	}

	public BToggleSwitch getTogglePartUpload()
	{
		if (mchbPartUpload == null)
		{
			mchbPartUpload = new BToggleSwitch();
			mchbPartUpload.setText(TextUtil.get("ftpPartUpload"));

			mchbPartUpload.selectedProperty().addListener(getInvalidationListener());
		}

		return mchbPartUpload;
	}

	public boolean isFileSizeCheck()
	{
		return getToggleFileSizeCheck().isSelected();
	}

	public boolean isIgnoreSurroundingSourceFolder()
	{
		return getToggleIgnoreSurroundingSourceFolder().isSelected();
	}

	public void setFilePartUpload(int iBytes)
	{
		// A value of 4096 turns the toggle on and shows "4096"; 0 or -1 turns it off with empty
		// text, so the -1 from the getter round-trips to "off".
		getTogglePartUpload().setSelected(iBytes > 0);
		getInputPartUpload().setText(iBytes > 0 ? "" + iBytes : "");
	}

	public void setFileSizeCheck(boolean f)
	{
		getToggleFileSizeCheck().setSelected(f);
	}

	public void setIgnoreSurroundingSourceFolder(boolean f)
	{
		getToggleIgnoreSurroundingSourceFolder().setSelected(f);
	}
}
