/*
 * Builds the setup form for a PDF split action from the inherited name and description, source and
 * destination panes, and derives a default action name from the destination entered in the form.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import java.util.Arrays;
import java.util.List;

import javafx.scene.layout.Pane;

import se.obmevo.DestinationModel;
import se.obmevo.corbit.client.action.ActionDestinationSetupPane;
import se.obmevo.corbit.client.workflowcomponent.action.ClientActionPDFSplitModel;
import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.util.TextUtil;

public class ActionPDFSplitPane extends AActionSetupPane
{

   public ActionPDFSplitPane()
   {
      // The destination pane is shown expanded from the start, as in the merge pane.
      getPaneDestination().setExpanded(true);
   }


   @Override
   public AWorkflowActionModel createModel()
   {
      return new ClientActionPDFSplitModel();
   }



   @Override
   protected void fillContent(Pane pnlContent)
   {
      pnlContent.getChildren().addAll(getNameAndDescription(), getPaneSource(), getPaneDestination());
   }


   private String getDefaultName(DestinationModel dest)
   {
      // The name is the localized split text, with a space and the destination text appended only
      // when that text is non-empty.
      String         strValue    = ActionDestinationSetupPane.getValueText(dest);
      StringBuilder  str         = new StringBuilder(TextUtil.get("splitPDFTo"));

      if (strValue.length()>0)
      {
         str.append(" ").append(strValue);
      }
      return str.toString();
   }


   @Override
   protected String getDefaultNameFromUI()
   {
      return getDefaultName(getPaneDestination().getDestinationFromUI());
   }


   @Override
   public List<String> getSupportedClassIDs()
   {
      return Arrays.asList("system.action.pdfSplit");
   }
}
