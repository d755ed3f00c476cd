/*
 * A styled pane that shows the localized portfolio file format disclaimer as rendered Markdown.
 */
package se.obmevo.corbit.client.portfolio;

import javafx.scene.Node;
import javafx.scene.layout.StackPane;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.util.TextUtil;

public class PortfolioFileFormatDisclaimerPane extends StackPane
{
	public PortfolioFileFormatDisclaimerPane()
	{
		getStyleClass().add("info-container");
		getChildren().add(getContent());
	}

	private Node getContent()
	{
		// The renderer is built anew on each call; the constructor calls this once.
		return CorbitClientUtil.createMarkdownRenderer(TextUtil.get("disclaimer-portfolioFileFormat"));
	}
}
