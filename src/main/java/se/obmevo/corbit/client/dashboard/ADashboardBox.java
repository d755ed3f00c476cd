package se.obmevo.corbit.client.dashboard;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * A titled box on the dashboard. Its content comes from createPaneContent, which runs at the end of
 * construction through the subclass's lazy getters.
 */
public abstract class ADashboardBox extends VBox
{
	private final Label mlblTitle = new Label();

	public ADashboardBox()
	{
		getStyleClass().add("dashboard-box");
		mlblTitle.getStyleClass().add("dashboard-box-title");
		getChildren().add(mlblTitle);
		getChildren().add(createPaneContent());
	}

	protected abstract Node createPaneContent();

	public void setTitle(String strTitle)
	{
		mlblTitle.setText(strTitle);
	}
}
