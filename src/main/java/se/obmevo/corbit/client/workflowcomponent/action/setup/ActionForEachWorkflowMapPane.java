/*
 * Workflow map pane for the for-each action. It builds its view as an
 * ActionForEachWorkflowMapView, and its hasSources override always returns false.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import se.obmevo.corbit.client.WorkflowMapPane;
import se.obmevo.corbit.client.workflow.control.WorkflowMapView;

public class ActionForEachWorkflowMapPane extends WorkflowMapPane
{
   /*****************************************************************************
    * {@inheritDoc}
    ****************************************************************************/
   @Override
   protected WorkflowMapView createPaneView() {
      return new ActionForEachWorkflowMapView();
    }

   /*****************************************************************************
    * {@inheritDoc}
    ****************************************************************************/
   @Override
   protected boolean hasSources()
   {
      return false;
   }

}
