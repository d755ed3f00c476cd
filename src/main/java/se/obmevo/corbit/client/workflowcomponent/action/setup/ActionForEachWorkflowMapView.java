/*
 * Workflow map view for the nested for-each map. It uses a WorkflowMapEmptyStartView as the
 * initial container, returns null instead of an error container, and answers false to hasSources,
 * matching its pane.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import se.obmevo.corbit.client.workflow.control.WorkflowMapComponentView;
import se.obmevo.corbit.client.workflow.control.WorkflowMapView;

public class ActionForEachWorkflowMapView extends WorkflowMapView
{

   /*****************************************************************************
    * {@inheritDoc}
    ****************************************************************************/
   @Override
   protected WorkflowMapComponentView createPaneErrorContainer() {
      // Null is returned, so no error container view is supplied for this map.
      return null;
   }


   /*****************************************************************************
    * {@inheritDoc}
    ****************************************************************************/
   @Override
   protected WorkflowMapComponentView createPaneInitialContainer() {
      // Each call returns a new WorkflowMapEmptyStartView.
      return new WorkflowMapEmptyStartView();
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
