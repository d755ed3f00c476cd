/*
 * Info box for the get-asset-derivative task: a StackPane holding a markdown renderer built from
 * the localized text for that task.
 */
package se.obmevo.corbit.client.portfolio;

import javafx.scene.Node;
import javafx.scene.layout.StackPane;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.workflowcomponent.action.setup.ActionPortfolioPane;
import se.obmevo.util.TextUtil;

public class PortfolioTaskInfoGetAssetDerivative extends StackPane
{
  public PortfolioTaskInfoGetAssetDerivative(final ActionPortfolioPane pnl)
  {
    // The info-container style class is shared with the other task info boxes.
    this.getStyleClass().add("info-container");
    this.getChildren().add(this.getContent(pnl));
  }
  
  
  // ---------------------------------------------------------------------------
  
  
  private Node getContent(final ActionPortfolioPane pnl)
  {
    return CorbitClientUtil.createMarkdownRenderer(TextUtil.get("portfolioTaskInfo-getAssetDerivative"));
  }
}
