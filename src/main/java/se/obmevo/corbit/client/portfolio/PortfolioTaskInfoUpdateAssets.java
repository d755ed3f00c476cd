/*
 * Info box for the update-assets task: a StackPane holding a markdown renderer built from the
 * localized text for that task.
 */
package se.obmevo.corbit.client.portfolio;

import javafx.scene.Node;
import javafx.scene.layout.StackPane;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.workflowcomponent.action.setup.ActionPortfolioPane;
import se.obmevo.util.TextUtil;

public class PortfolioTaskInfoUpdateAssets extends StackPane
{
  public PortfolioTaskInfoUpdateAssets(final ActionPortfolioPane pnl)
  {
    this.getStyleClass().add("info-container");
    this.getChildren().add(this.getContent(pnl));
  }
  
  
  // ---------------------------------------------------------------------------
  
  
  private Node getContent(final ActionPortfolioPane pnl)
  {
    // Renders the localized text as markdown with nothing appended.
    return CorbitClientUtil.createMarkdownRenderer(TextUtil.get("portfolioTaskInfo-updateAssets"));
  }
}
