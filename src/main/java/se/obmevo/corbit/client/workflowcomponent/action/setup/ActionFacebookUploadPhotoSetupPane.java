/*
 * Builds the setup form for a Facebook photo upload action and copies its values to and from an
 * ActionFacebookModel. Each control is created lazily by its own getter, and the constructor asks
 * for the grid, which in turn asks for every input. So all controls exist before clearImpl,
 * dataModelChanged or updateToDataModel run. Each input registers the listener from ASetupPane's
 * getInvalidationListener, so every text change or toggle change notifies that listener. This
 * includes the changes made by loading a model.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.common.wcomponent.action.ActionFacebookModel;
import se.obmevo.fx.ASetupPane;
import se.obmevo.fx.BToggleSwitch;
import se.obmevo.fx.control.MacroBrowseTextField;
import se.obmevo.util.TextUtil;

public class ActionFacebookUploadPhotoSetupPane extends ASetupPane<ActionFacebookModel>
{
   /*****************************************************************************
    * composite controls
    ****************************************************************************/
   private GridPane              mpnlContent;
   private MacroBrowseTextField  mtfDestinationID;
   private MacroBrowseTextField  mtfCaption;
   private Label                 mlblPublishImmediately;
   private BToggleSwitch         mswitchPublishImmediately;

   public ActionFacebookUploadPhotoSetupPane()
   {
      // Requesting the grid here runs every lazy getter, so the whole form is built at
      // construction time.
      getChildren().add(getPaneContent());
   }

   protected void clearImpl()
   {
      getInputDestinationID().clear();
      getInputCaption().clear();
      // After a clear, publish immediately is switched on rather than off, so a cleared form
      // defaults to immediate publishing.
      getInputPublishImmediately().setSelected(true);
   }

   @Override
   protected void dataModelChanged(ActionFacebookModel mod)
   {
      // Expects a non-null model, since each of the three lines dereferences mod.
      getInputDestinationID().setText(mod.getDestinationID());
      getInputCaption().setText(mod.getCaption());
      getInputPublishImmediately().setSelected(mod.isPublishImmediately());
   }

   private MacroBrowseTextField getInputCaption()
   {
      if (mtfCaption == null)
      {
         // The caption field and the destination ID field get the full macro list from
         // CorbitClientUtil.
         mtfCaption = new MacroBrowseTextField(CorbitClientUtil.getMacroListFull());
         mtfCaption.setPromptText(TextUtil.get("prompt-facebook-caption"));
         // Fires on every text change, including the setText calls in dataModelChanged.
         mtfCaption.textProperty().addListener(getInvalidationListener());
      }
      return mtfCaption;
   }

   private MacroBrowseTextField getInputDestinationID()
   {
      if (mtfDestinationID == null)
      {
         mtfDestinationID = new MacroBrowseTextField(CorbitClientUtil.getMacroListFull());
         mtfDestinationID.setPromptText(TextUtil.get("prompt-facebook-destinationID"));
         mtfDestinationID.textProperty().addListener(getInvalidationListener());
      }
      return mtfDestinationID;
   }

   private BToggleSwitch getInputPublishImmediately()
   {
      if (mswitchPublishImmediately == null)
      {
         mswitchPublishImmediately = new BToggleSwitch();
         // Listens to the selected state, so setSelected in clearImpl and dataModelChanged also
         // notifies the listener.
         mswitchPublishImmediately.selectedProperty().addListener(getInvalidationListener());
      }
      return mswitchPublishImmediately;
   }

   private Label getLabelPublishImmediately()
   {
      if (mlblPublishImmediately == null)
      {
         mlblPublishImmediately = new Label();
         mlblPublishImmediately.setText(TextUtil.get("publishImmediately"));
      }
      return mlblPublishImmediately;
   }

   private GridPane getPaneContent()
   {
      if (mpnlContent == null)
      {
         mpnlContent = new GridPane();
         mpnlContent.setHgap(13.0);
         mpnlContent.setVgap(8.0);

         // Row 0 holds the destination ID and row 1 the caption, each spanning both columns. Row 2
         // puts the label in column 0 and the switch in column 1.
         int iRow = 0;
         mpnlContent.add(getInputDestinationID(), 0, iRow++, 2, 1);
         mpnlContent.add(getInputCaption(), 0, iRow++, 2, 1);
         mpnlContent.add(getLabelPublishImmediately(), 0, iRow, 1, 1);
         mpnlContent.add(getInputPublishImmediately(), 1, iRow++, 1, 1);
      }

      return mpnlContent;
   }

   /*****************************************************************************
    * Nothing is saved to the backend for this action.
    ****************************************************************************/
   @Override
   public void saveToBackend(ActionFacebookModel mod)
   {
   }

   @Override
   protected void updateToDataModel(ActionFacebookModel mod)
   {
      // Writes the same three values that dataModelChanged reads, taken from the controls as they
      // currently are.
      mod.setDestinationID(getInputDestinationID().getText());
      mod.setCaption(getInputCaption().getText());
      mod.setPublishImmediately(getInputPublishImmediately().isSelected());
   }
}
