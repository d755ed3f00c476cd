/*
 * Builds the setup form for a PDF merge action: a name and description area, a titled, expandable
 * list of source entries and a destination pane. dataModelChanged loads the model's source strings
 * into the list as ordered rows, and updateToDataModel writes the row values back in the same
 * order. The two methods must be kept in step with each other. The list pane is created on first
 * use and reused, and the wrapper's title binding reads it to show the current source count.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.Pane;

import se.obmevo.DestinationModel;
import se.obmevo.corbit.client.action.ActionDestinationSetupPane;
import se.obmevo.corbit.client.workflowcomponent.action.ClientActionPDFMergeModel;
import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.wcomponent.action.ActionPDFMergeModel;
import se.obmevo.core.OrderedStringModel;
import se.obmevo.util.TextUtil;

public class ActionPDFMergePane extends AActionSetupPane
{
   private       TitledPane         mpnlSourceListWrapper;

   private       ActionSourceListPane mpnlSourceList;


   public ActionPDFMergePane()
   {
      getPaneDestination().setExpanded(true);
   }


   @Override
   public AWorkflowActionModel createModel()
   {
      return new ClientActionPDFMergeModel();
   }


   @Override
   protected void dataModelChanged(AWorkflowActionModel mod)
   {
      OrderedStringModel modT    = null;
      int                iOrder  = 0;

      // Clearing first keeps a reload from appending to rows left over from a previously shown
      // model.
      getPaneSourceList().getSources().clear();
      for (String strSource : ((ActionPDFMergeModel)mod).getSources())
      {
         // A new row is made for each source and numbered in list order, so three sources get
         // orders 0, 1 and 2.
         modT    = new OrderedStringModel();
         modT.setValue(strSource);
         modT.setOrder(iOrder++);
         getPaneSourceList().getSources().add(modT);
      }
      super.dataModelChanged(mod);
   }



   @Override
   protected void fillContent(Pane pnlContent)
   {
      pnlContent.getChildren().addAll(getNameAndDescription(), getPaneSourceListWrapper(), getPaneDestination());
   }


   private String getDefaultName(DestinationModel dest)
   {
      // The result is the localized merge text, with a space and the destination text appended
      // only when that text is non-empty. An empty destination therefore gives no trailing space.
      String         strValue    = ActionDestinationSetupPane.getValueText(dest);
      StringBuilder  str         = new StringBuilder(TextUtil.get("mergePDFTo"));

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


   public ActionSourceListPane getPaneSourceList()
   {
      if (mpnlSourceList==null)
      {
         mpnlSourceList  = new ActionSourceListPane();
         // Each change-time update of the list goes to the inherited invalidation listener, so
         // edits to the list are reported the same way as other field edits.
         mpnlSourceList.latestChangeTimeProperty().addListener(getInvalidationListener());
      }
      return mpnlSourceList;
   }


   public TitledPane getPaneSourceListWrapper()
   {
      if (mpnlSourceListWrapper==null)
      {
         mpnlSourceListWrapper   = new TitledPane();
         mpnlSourceListWrapper.setContent(getPaneSourceList());
         mpnlSourceListWrapper.setText(TextUtil.get("sources"));
         // The title is recomputed on every change-time update of the list: the localized sources
         // text, then " - #" and the row count, e.g. ending in " - #3" for three rows.
         mpnlSourceListWrapper.textProperty().bind(Bindings.createStringBinding(()->new StringBuilder(String.valueOf(TextUtil.get("sources"))).append(" - ").append("#").append(getPaneSourceList().getSources().size()).toString(), getPaneSourceList().latestChangeTimeProperty()));
         mpnlSourceListWrapper.setGraphic(getPaneSourceList().getControllerNode());
         mpnlSourceListWrapper.setExpanded(true);
      }
      return mpnlSourceListWrapper;
   }


   @Override
   public List<String> getSupportedClassIDs()
   {
      return Arrays.asList("system.action.pdfMerge");
   }


   @Override
   protected void updateToDataModel(AWorkflowActionModel mod)
   {
      List<String> lst  = new ArrayList<>();

      // Values are collected in the list's current row order and stored under the "sourceList"
      // key.
      for (OrderedStringModel modT : getPaneSourceList().getSources())
      {
         lst.add(modT.getValue());
      }
      ((ActionPDFMergeModel)mod).setList("sourceList", lst);
      super.updateToDataModel(mod);
   }
}
