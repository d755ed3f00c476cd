package se.obmevo.corbit.client.workflow;

import se.obmevo.corbit.client.WorkflowMapPane;
import se.obmevo.corbit.client.workflow.control.WorkflowMapComponentView;
import se.obmevo.corbit.client.workflow.control.WorkflowMapSourceView;
import se.obmevo.corbit.client.workflow.control.WorkflowMapView;

/**
 * Map pane of a workflow: the map starts from the workflow's sources and has the general error
 * container.
 */
public class WorkflowWorkflowMapPane extends WorkflowMapPane
{
   @Override
   protected WorkflowMapView createPaneView()
   {
      return new WorkflowWorkflowMapView();
   }

   @Override
   protected boolean hasSources()
   {
      return true;
   }

   /**
    * Map view of a workflow, whose initial container lists the sources.
    */
   private static class WorkflowWorkflowMapView extends WorkflowMapView
   {
      @Override
      protected WorkflowMapComponentView createPaneInitialContainer()
      {
         return new WorkflowMapSourceView(this);
      }

      @Override
      protected boolean hasSources()
      {
         return true;
      }
   }
}
