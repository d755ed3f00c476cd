/*
 * One row of the export dialog: a title label that follows the workflow's 'name' property, and two
 * buttons. The row owns a WorkflowTransferWizard, created lazily with a fresh
 * CorbitLayoutGridModel and given the workflow in the constructor. The dialog reads this wizard
 * through getWizard when exporting. The edit button opens a separate stage with a
 * WorkflowExportWizardPane for the wizard. The preview button runs the wizard's XML document
 * through CorbitClientUtil.doImport.
 */
package se.obmevo.corbit.client.workflow;

import java.io.IOException;
import java.util.UUID;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.Stage;

import javax.xml.xpath.XPathExpressionException;

import se.obmevo.corbit.client.AppMenuRoot;
import se.obmevo.corbit.client.AppScene;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.layout.model.CorbitLayoutGridModel;
import se.obmevo.corbit.common.WorkflowSetupModel;
import se.obmevo.fx.StageUtil;
import se.obmevo.fx.util.AlertUtil;
import se.obmevo.util.TextUtil;

public class WorkflowExportPane
    extends HBox {

  private String mstrUID;
  private Label mlblTitle;
  private Button mbtnEditWizard, mbtnPreviewWizard;
  private Stage mpopWizardSetup;
  private WorkflowTransferWizard mwiz;
  private WorkflowExportWizardPane mpnlWizard;

  public WorkflowExportPane(WorkflowSetupModel workflow) {
    getStyleClass().add("workflow-export-item");

    getWizard().setWorkflow(workflow);

    workflow.addPropertyChangeListener("name", e -> getLabelTitle().setText(e.getNewValue().toString()));

    getLabelTitle().setText(workflow.getName());
    getChildren().addAll(getLabelTitle(), getButtonEditWizard(), getButtonPreviewWizard());

    // The 34-pixel left margin separates the buttons from the title, which takes all remaining
    // width through its ALWAYS horizontal grow.
    HBox.setMargin(getButtonEditWizard(), new Insets(0.0, 0.0, 0.0, 34.0));

    HBox.setHgrow(getLabelTitle(), Priority.ALWAYS);

    getWizard().addListener(observable -> updateInformation());
    updateInformation();
  }

  private Button getButtonEditWizard() {
    if (mbtnEditWizard == null) {
      mbtnEditWizard = new Button();
      mbtnEditWizard.setText(TextUtil.get("editImportWizard") + "\u2026");
      // The stage and its wizard pane are built on the first click and reused after that, so the
      // same editor reopens each time.
      mbtnEditWizard.setOnAction(evt -> {
        getPopOverWizardSetup().sizeToScene();
        getPopOverWizardSetup().show();
      });
    }

    return mbtnEditWizard;
  }

  private Button getButtonPreviewWizard() {
    if (mbtnPreviewWizard == null) {
      mbtnPreviewWizard = new Button();
      mbtnPreviewWizard.setText(TextUtil.get("previewImportWizard"));
      mbtnPreviewWizard.setOnAction(evt -> {
        try {
          // The XML document is rebuilt from the current wizard state on each click, so the
          // preview reflects the latest edits without writing a file.
          CorbitClientUtil.doImport(TextUtil.get("previewImportWizard"), getWizard().getXMLDoc(), true);
        }
        catch (XPathExpressionException | IllegalArgumentException | IOException e) {
          AlertUtil.notification(TextUtil.get("dialogTitleError"), TextUtil.get("dialogTextPreviewImportError", e.getLocalizedMessage()))
                   .showError();
        }
      });
    }

    return mbtnPreviewWizard;
  }

  private Label getLabelTitle() {
    if (mlblTitle == null) {
      mlblTitle = new Label();
      mlblTitle.setMaxWidth(Double.MAX_VALUE);
      mlblTitle.getStyleClass().add("header");
    }
    return mlblTitle;
  }

  private WorkflowExportWizardPane getPaneWizardSetup() {
    if (mpnlWizard == null) {
      mpnlWizard = new WorkflowExportWizardPane(getWizard());
    }

    return mpnlWizard;
  }

  private Stage getPopOverWizardSetup() {
    if (mpopWizardSetup == null) {
      // Created once, keyed by this row's random UID and owned by the window showing this row, so
      // the row must be in a scene. The title takes the workflow name at creation and does not
      // follow later renames.
      mpopWizardSetup = StageUtil.getStage(getUID(), true, new AppScene(new AppMenuRoot(CorbitClientUtil.createMenuBarExportWorkflowWizard(), getPaneWizardSetup(), false, false), true));
      mpopWizardSetup.initOwner(getScene().getWindow());
      mpopWizardSetup.setTitle(TextUtil.get("importWizard") + " - " + getWizard().getWorkflow().getName());
    }
    return mpopWizardSetup;
  }

  private String getUID() {
    if (mstrUID == null) {
      mstrUID = UUID.randomUUID().toString();
    }
    return mstrUID;
  }

  public WorkflowTransferWizard getWizard() {
    if (mwiz == null) {
      mwiz = new WorkflowTransferWizard(new CorbitLayoutGridModel());
    }
    return mwiz;
  }

  private void updateInformation() {
  }
}
