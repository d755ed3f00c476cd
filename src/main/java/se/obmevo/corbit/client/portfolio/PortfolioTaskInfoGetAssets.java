/*
 * Info box for the get-assets task. It renders as markdown the localized description, filled in
 * with the action pane's current name, followed by a code block that shows the shape of the
 * returned asset list XML.
 */
package se.obmevo.corbit.client.portfolio;

import javafx.scene.Node;
import javafx.scene.layout.StackPane;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.workflowcomponent.action.setup.ActionPortfolioPane;
import se.obmevo.util.TextUtil;

public class PortfolioTaskInfoGetAssets extends StackPane
{
  public PortfolioTaskInfoGetAssets(final ActionPortfolioPane pnl)
  {
    this.getStyleClass().add("info-container");
    this.getChildren().add(this.getContent(pnl));
  }
  
  
  // ---------------------------------------------------------------------------
  
  
  private Node getContent(final ActionPortfolioPane pnl)
  {
    return CorbitClientUtil.createMarkdownRenderer(new StringBuilder()
        .append(TextUtil.get("portfolioTaskInfo-getAssets", pnl.getCurrentName()))
        .append(System.lineSeparator())
        .append(System.lineSeparator())
        .append("```")
        .append("\n<assetList>")
        .append(" \n  <asset id=\"[id]\" [field name]=\"[value]\" ...>")
        .append(" \n    <catalog-id>[value]</catalog-id>")
        .append(" \n    <[field name]>[value]</[field name]>")
        .append(" \n    <[field name]-list>")
        .append(" \n      <[field name]>[value]</[field name]>")
        .append(" \n    </[field name]-list>")
        .append(" \n    ...")
        .append(" \n  </asset>")
        .append(" \n  ...")
        .append("\n</assetList>")
        .append("\n```")
        .toString());
  }
}
