/*
 * Sets up the feedback upload action, class ID system.action.feedbackUpload, by creating a
 * ClientActionFeedbackUploadModel. Its fillContent adds no controls to the content pane.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import java.util.Arrays;
import java.util.List;

import javafx.scene.layout.Pane;

import se.obmevo.corbit.client.workflowcomponent.action.ClientActionFeedbackUploadModel;
import se.obmevo.corbit.common.AWorkflowActionModel;

public class ActionFeedbackUploadPane extends AActionSetupPane
{
   @Override
   public AWorkflowActionModel createModel()
   {
      return new ClientActionFeedbackUploadModel();
   }

   @Override
   protected void fillContent(Pane pnlContent)
   {
   }

   @Override
   protected String getDefaultNameFromUI()
   {
      return "XXX TODO";
   }

   @Override
   public List<String> getSupportedClassIDs()
   {
      // The list holds exactly one class ID.
      return Arrays.asList(new String[]{"system.action.feedbackUpload"});
   }
}
