/*
 * Builds the dashboard view: a stack pane whose one child is a vertical box. That box holds a row
 * with the server information box and the client information box side by side, both allowed to
 * grow horizontally. Every child node and the status property are created on first access and
 * reused after that. A status string can be set at any time, and the status label mirrors it
 * through a binding.
 */
package se.obmevo.corbit.client.dashboard;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import se.obmevo.fx.NavigatorContent;

public class DashboardPane extends StackPane implements NavigatorContent
{
	// Fields ------------------------------------------------------------------------------------------------------------------------
	private StringProperty mpropStatus;

	private VBox mpnlMain;

	private Label mlblStatus;
	private DashboardPaneServerInfo mpnlServerInfo;
	private DashboardPaneClientInfo mpnlClientInfo;

	// Constructors ------------------------------------------------------------------------------------------------------------------
	public DashboardPane()
	{
		this.getStyleClass().add("dashboard-container");

		this.getChildren().add(getPaneMain());
	}

	// Methods -----------------------------------------------------------------------------------------------------------------------
	public Node getControllerNode()
	{
		// This content supplies no controller node, so callers receive null.
		return null;
	}

	protected Label getLabelStatus()
	{
		if (mlblStatus == null)
		{
			mlblStatus = new Label();
			// Because it is bound, the label changes whenever setStatus or the property itself is
			// updated.
			mlblStatus.textProperty().bind(statusProperty());
		}
		return mlblStatus;
	}

	private DashboardPaneClientInfo getPaneClientInfo()
	{
		if (mpnlClientInfo == null)
		{
			mpnlClientInfo = new DashboardPaneClientInfo();
		}
		return mpnlClientInfo;
	}

	private VBox getPaneMain()
	{
		if (mpnlMain == null)
		{
			mpnlMain = new VBox();
			mpnlMain.getStyleClass().add("content");

			final HBox hb = new HBox();
			hb.setSpacing(8);
			hb.getStyleClass().add("dashboard-content-top");
			hb.getChildren().addAll(getPaneServerInfo(), getPaneClientInfo());
			// Both getters return the instances just added, so the grow hints apply to the nodes
			// already in the row.
			HBox.setHgrow(getPaneServerInfo(), Priority.ALWAYS);
			HBox.setHgrow(getPaneClientInfo(), Priority.ALWAYS);
			mpnlMain.getChildren().add(hb);
		}
		return mpnlMain;
	}

	private DashboardPaneServerInfo getPaneServerInfo()
	{
		if (mpnlServerInfo == null)
		{
			mpnlServerInfo = new DashboardPaneServerInfo();
		}
		return mpnlServerInfo;
	}

	public void setStatus(final String str)
	{
		statusProperty().set(str);
	}

	public StringProperty statusProperty()
	{
		if (mpropStatus == null)
		{
			// Starts as an empty string rather than null, so the bound label shows nothing until a
			// status is set.
			mpropStatus = new SimpleStringProperty(this, "status", "");
		}
		return mpropStatus;
	}
}
