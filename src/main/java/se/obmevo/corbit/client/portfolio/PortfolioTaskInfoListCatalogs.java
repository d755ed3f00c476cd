/*
 * Info box for the list-catalogs task. It renders as markdown the localized description, filled in
 * with the action pane's current name, above a code block that shows the catalog list XML.
 */
package se.obmevo.corbit.client.portfolio;

import javafx.scene.Node;
import javafx.scene.layout.StackPane;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.workflowcomponent.action.setup.ActionPortfolioPane;
import se.obmevo.util.TextUtil;

public class PortfolioTaskInfoListCatalogs extends StackPane
{
  public PortfolioTaskInfoListCatalogs(final ActionPortfolioPane pnl)
  {
    this.getStyleClass().add("info-container");
    this.getChildren().add(this.getContent(pnl));
  }
  
  
  // ---------------------------------------------------------------------------
  
  
  private Node getContent(final ActionPortfolioPane pnl)
  {
    return CorbitClientUtil.createMarkdownRenderer(new StringBuilder()
        .append(TextUtil.get("portfolioTaskInfo-listCatalogs", pnl.getCurrentName()))
        .append(System.lineSeparator())
        .append(System.lineSeparator())
        .append("```")
        .append("\n<catalogList>")
        .append(" \n  <catalog id=\"[id]\" storageType=\"[type]\" isVersioningEnabled=\"[true | false]\">")
        .append(" \n    <name>[name]</name>")
        .append(" \n  </catalog>")
        .append(" \n  ...")
        .append("\n</catalogList>")
        .append("\n```")
        .toString());
  }
}
