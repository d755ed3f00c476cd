/*
 * Shows the client information box. Its title comes from the text lookup, and its content is a
 * one-row grid that pairs a caption with the client version label. The version label is created
 * once and filled from the client constants when it is first built.
 */
package se.obmevo.corbit.client.dashboard;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

import se.obmevo.corbit.client.CorbitClientConstants;
import se.obmevo.util.TextUtil;

public class DashboardPaneClientInfo extends ADashboardBox
{
	// Fiels -------------------------------------------------------------------------------------------------------------------------
	private Label mlblVersion;

	// Constructors ------------------------------------------------------------------------------------------------------------------
	public DashboardPaneClientInfo()
	{
		setTitle(TextUtil.get("clientInformation"));
		getStyleClass().addAll("client-info");
	}

	// Methods -----------------------------------------------------------------------------------------------------------------------
	@Override
	protected Node createPaneContent()
	{
		final GridPane pnl = new GridPane();
		pnl.setHgap(13);
		pnl.setVgap(8);

		int iRow = 0;
		pnl.add(new Label(TextUtil.get("clientVersion")), 0, iRow);
		pnl.add(getLabelVersion(), 1, iRow++);

		return pnl;
	}

	protected Label getLabelVersion()
	{
		if (mlblVersion == null)
		{
			// The placeholder "-" is replaced just below, before the label is returned.
			mlblVersion = new Label("-");
			mlblVersion.getStyleClass().addAll("label-value", "client-version");
			mlblVersion.setText(CorbitClientConstants.VERSION_STRING);
		}
		return mlblVersion;
	}

}
