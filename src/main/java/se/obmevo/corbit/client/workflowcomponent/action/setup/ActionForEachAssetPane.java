/*
 * Sets up a for-each-asset action as a name and description block above a nested workflow map
 * editor, in a grid from createContentPane that fillContent populates. The map is an
 * ActionForEachAssetWorkflowMapPane, and its latestChangeTimeProperty feeds the base invalidation
 * listener. dataModelChanged and updateToDataModel first call the base class for the shared
 * fields, then load or store the map.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import java.util.Arrays;
import java.util.List;

import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;

import se.obmevo.corbit.client.WorkflowMapPane;
import se.obmevo.corbit.client.workflowcomponent.action.ClientActionForEachAssetModel;
import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.wcomponent.action.ActionForEachAssetModel;
import se.obmevo.util.TextUtil;

public class ActionForEachAssetPane extends AActionSetupPane
{
   private WorkflowMapPane mpnlWorkflowMap;

   public ActionForEachAssetPane()
   {
   }

   @Override
   public void clearImpl()
   {
      // Only the name and description are cleared; the workflow map keeps its contents.
      getNameAndDescription().clear();
   }

   @Override
   protected Pane createContentPane()
   {
      GridPane pnl = new GridPane();
      pnl.setVgap(8.0);
      // An unbounded maximum size lets the grid stretch with its parent, so the map has room to
      // grow.
      pnl.setMaxWidth(Double.MAX_VALUE);
      pnl.setMaxHeight(Double.MAX_VALUE);
      return pnl;
   }

   @Override
   public AWorkflowActionModel createModel()
   {
      return new ClientActionForEachAssetModel();
   }

   @Override
   protected void dataModelChanged(AWorkflowActionModel mod)
   {
      super.dataModelChanged(mod);

      // A null model passes null to the map pane. Otherwise mod must be an
      // ActionForEachAssetModel, or the cast throws ClassCastException.
      getPaneWorkflowMap().setWorkflowMap(mod == null ? null : ((ActionForEachAssetModel)mod).getWorkflowMap());
   }

   @Override
   protected void fillContent(Pane pnlContent)
   {
      int iRow = 0;
      ((GridPane) pnlContent).add(getNameAndDescription(), 0, iRow++, 2, 1);
      GridPane.setHgrow(getNameAndDescription(), Priority.ALWAYS);

      ((GridPane) pnlContent).add(getPaneWorkflowMap(), 0, iRow++, 2, 1);
      // Fill height and ALWAYS growth in both directions give the map the spare space of the grid.
      GridPane.setFillHeight(getPaneWorkflowMap(), true);
      GridPane.setHgrow(getPaneWorkflowMap(), Priority.ALWAYS);
      GridPane.setVgrow(getPaneWorkflowMap(), Priority.ALWAYS);
   }

   @Override
   protected String getDefaultNameFromUI()
   {
      // The default name is only the localized forEachAsset text; nothing from the form is
      // appended.
      StringBuilder str = new StringBuilder(TextUtil.get("forEachAsset"));

      return str.toString();
   }

   private WorkflowMapPane getPaneWorkflowMap()
   {
      if (mpnlWorkflowMap == null)
      {
         mpnlWorkflowMap = new ActionForEachAssetWorkflowMapPane();
         // A change inside the nested map moves latestChangeTimeProperty, which lets edits with no
         // text field of their own reach the invalidation listener.
         mpnlWorkflowMap.latestChangeTimeProperty().addListener(getInvalidationListener());
      }
      return mpnlWorkflowMap;
   }

   @Override
   public List<String> getSupportedClassIDs()
   {
      return Arrays.asList(new String[]{"system.action.forEachAsset"});
   }

   @Override
   protected void updateToDataModel(AWorkflowActionModel mod)
   {
      // The base class stores the shared fields first, then the pane's current map replaces the
      // model's map.
      super.updateToDataModel(mod);
      
      ((ActionForEachAssetModel)mod).setWorkflowMap(getPaneWorkflowMap().getWorkflowMap());
   }
}
