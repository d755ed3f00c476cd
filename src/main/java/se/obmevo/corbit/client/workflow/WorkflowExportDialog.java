/*
 * Shows a window listing the given workflows, one WorkflowExportPane row each, and writes each
 * row's wizard to an XML file in a folder the user picks. The constructor also builds one
 * WorkflowSetupPane per workflow and puts it in a static list. The static getInputNode and
 * highlightAndShowHelpPane methods search that list by pane UID. The list and the help pop-over
 * are shared by every instance. Content, list pane and button bar are created lazily by their
 * getters, so calling getContent also builds the list and the buttons.
 */
package se.obmevo.corbit.client.workflow;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.css.PseudoClass;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.xml.transform.TransformerException;

import org.controlsfx.control.PopOver;

import se.obmevo.corbit.client.ACorbitTransferableSetupPane;
import se.obmevo.corbit.client.AppMenuRoot;
import se.obmevo.corbit.client.AppScene;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.InputNode;
import se.obmevo.corbit.common.TransferContainer;
import se.obmevo.corbit.common.WorkflowSetupModel;
import se.obmevo.fx.DialogButtonBox;
import se.obmevo.fx.LBorderPane;
import se.obmevo.fx.LFXUtil;
import se.obmevo.fx.StageUtil;
import se.obmevo.fx.util.AlertUtil;
import se.obmevo.fx.util.FXFileUtil;
import se.obmevo.util.StringUtil;
import se.obmevo.util.TextUtil;

public class WorkflowExportDialog
    extends Stage {

  private LBorderPane mpnlContent;
  private VBox mpnlWorkflow;
  private DialogButtonBox mpnlButton;
  private Button mbtnCancel, mbtnExport;

  private List<WorkflowSetupModel> mlstWorkflow;
  private static PopOver mpopHelp;
  /**
   * Static so the static lookup methods can reach setup panes without a dialog instance; the
   * constructor empties it first, so panes from an earlier dialog are dropped.
   */
  private static List<ACorbitTransferableSetupPane<? extends TransferContainer>> mlstSetupPane;

  public WorkflowExportDialog(List<WorkflowSetupModel> lstWorkflow) {
    setupPanes().clear();
    setMinWidth(600);
    getWorkflows().addAll(lstWorkflow);
    StageUtil.initStage(this, new AppScene(new AppMenuRoot(CorbitClientUtil.createMenuBarExportWorkflow(), getContent(), false, false), true));
    initOwner(StageUtil.getPrimaryStage());
    setTitle(TextUtil.get("exportWorkflow"));

    PseudoClass PSEUDO_CLASS_EVEN = PseudoClass.getPseudoClass("even");
    PseudoClass PSEUDO_CLASS_ODD = PseudoClass.getPseudoClass("odd");
    // Starts at 1, so the first row gets the 'odd' pseudo-class, the second 'even', and so on in
    // alternation.
    int iIndex = 1;

    WorkflowExportPane pnlT = null;
    WorkflowSetupPane pnlWorkflowSetup = null;
    for (WorkflowSetupModel workflow : lstWorkflow) {
      // These setup panes are not put into the dialog here; they are what help lookups search, and
      // highlightAndShowHelpPane later places one inside the pop-over.
      pnlWorkflowSetup = new WorkflowSetupPane();
      pnlWorkflowSetup.setDataModel(workflow);
      setupPanes().add(pnlWorkflowSetup);

      pnlT = new WorkflowExportPane(workflow);
      pnlT.pseudoClassStateChanged(iIndex % 2 == 0 ? PSEUDO_CLASS_EVEN : PSEUDO_CLASS_ODD, true);
      iIndex++;
      getPaneWorkflowList().getChildren().add(pnlT);
    }
  }

  /**
   * Exports every row in list order, and writes nothing if the folder chooser returns null. Each
   * wizard writes to the escaped workflow name plus '.xml'. On a clash the next suffix is tried:
   * with Flow.xml and Flow_2.xml present, the file becomes Flow_3.xml. A failure shows an error
   * alert, and the loop goes on with the next workflow.
   */
  private void doExport() {
    File file = FXFileUtil.browseForFolder(getScene().getWindow(), TextUtil.get("exportFolder"), null);
    System.out.println("Exporting workflow(s) to " + file);

    File fileExport = null;
    WorkflowTransferWizard wiz = null;
    int iIndex = 1;

    if (file != null) {
      for (Node pnl : getPaneWorkflowList().getChildren()) {
        wiz = ((WorkflowExportPane)pnl).getWizard();
        // first candidate has no suffix, following ones get _2, _3, ...
        iIndex = 1;
        do {
          fileExport = new File(file, StringUtil.fileNameEscape(wiz.getWorkflow().getName()) + (iIndex == 1 ? "" : "_" + iIndex) + ".xml");
          iIndex ++;
        } while (fileExport.exists());

        try {
          wiz.export(fileExport);
        }
        catch (IOException | TransformerException e) {
          AlertUtil.alert(Alert.AlertType.ERROR, TextUtil.get("exportError"), TextUtil.get("exportErrorMessage", wiz.getWorkflow().getName(), fileExport.getName(), e.getMessage()));
        }
      }
    }
    fileExport = null;
    wiz = null;
  }

  protected Button getButtonCancel() {
    if (mbtnCancel == null) {
      mbtnCancel = new Button();
      mbtnCancel.setText(TextUtil.get("cancel"));
      mbtnCancel.setOnAction(evt -> hide());
    }

    return mbtnCancel;
  }

  protected Button getButtonExport() {
    if (mbtnExport == null) {
      mbtnExport = new Button();
      mbtnExport.setText(TextUtil.get("export"));
      // The dialog closes after every export attempt, including when the folder chooser was
      // cancelled.
      mbtnExport.setOnAction(evt -> {
        doExport();
        hide();
      });
    }

    return mbtnExport;
  }

  protected Region getContent() {
    if (mpnlContent == null) {
      mpnlContent = new LBorderPane();
      mpnlContent.setCenter(getPaneWorkflowList());
      mpnlContent.setBottom(getPaneBottomButton());
    }

    return mpnlContent;
  }

  /**
   * Returns null when no pane has the given UID; otherwise returns whatever that pane's
   * locateInputReferenceUID gives for the reference.
   */
  public static InputNode getInputNode(String strSetupPaneUID, String strInputReferenceUID) {
    ACorbitTransferableSetupPane<? extends TransferContainer> pnlSetup = null;
    for (ACorbitTransferableSetupPane<? extends TransferContainer> pnlT : setupPanes()) {
      if (pnlT.getPaneUID().equals(strSetupPaneUID)) {
        pnlSetup = pnlT;
        break;
      }
    }

    return pnlSetup == null ? null : pnlSetup.locateInputReferenceUID(strInputReferenceUID);
  }

  protected DialogButtonBox getPaneBottomButton() {
    if (mpnlButton == null) {
      mpnlButton = new DialogButtonBox();
      mpnlButton.getChildren().addAll(getButtonCancel());
      mpnlButton.getChildren().addAll(getButtonExport());
    }

    return mpnlButton;
  }

  private VBox getPaneWorkflowList() {
    if (mpnlWorkflow == null) {
      mpnlWorkflow = new VBox();
      mpnlWorkflow.setPadding(new Insets(20.0, 20.0, 20.0, 20.0));
      mpnlWorkflow.getStyleClass().add("workflow-export-list");
    }

    return mpnlWorkflow;
  }

  /**
   * Shared by all callers and scaled by POP_HELP_SCALE on both axes; its content is replaced on
   * each highlightAndShowHelpPane call.
   */
  public static PopOver getPopOverHelp() {
    if (mpopHelp == null) {
      mpopHelp = LFXUtil.createPopOver(false);
      mpopHelp.getRoot().setScaleX(CorbitClientUtil.POP_HELP_SCALE);
      mpopHelp.getRoot().setScaleY(CorbitClientUtil.POP_HELP_SCALE);
    }

    return mpopHelp;
  }

  private List<WorkflowSetupModel> getWorkflows() {
    if (mlstWorkflow == null) {
      mlstWorkflow = new ArrayList<>();
    }

    return mlstWorkflow;
  }

  public static void hideHelpPane() {
    getPopOverHelp().hide();
  }

  /**
   * Expects a setup pane with the given UID in the static list. It highlights the referenced
   * input's node and shows that pane under a header with the input's text, in the pop-over beside
   * nodeOwner.
   */
  public static void highlightAndShowHelpPane(String strSetupPaneUID, String strInputReferenceUID, Node nodeOwner) {
    ACorbitTransferableSetupPane<? extends TransferContainer> pnlSetup = null;
    for (ACorbitTransferableSetupPane<? extends TransferContainer> pnlT : setupPanes()) {
      if (pnlT.getPaneUID().equals(strSetupPaneUID)) {
        pnlSetup = pnlT;
        break;
      }
    }

    InputNode input = pnlSetup.locateInputReferenceUID(strInputReferenceUID);
    pnlSetup.highlight(input.getNode());
    Label lblTitle = new Label();
    lblTitle.getStyleClass().add("header");
    lblTitle.setText(input.getText());
    lblTitle.setMaxWidth(Double.MAX_VALUE);
    lblTitle.setAlignment(Pos.CENTER);

    VBox pnlC = new VBox();
    pnlC.setSpacing(8.0);
    pnlC.getChildren().add(lblTitle);
    // A JavaFX node has only one parent, so adding pnlSetup here takes it out of any container it
    // was in before.
    pnlC.getChildren().add(pnlSetup);

    getPopOverHelp().setContentNode(pnlC);
    getPopOverHelp().sizeToScene();
    // show off-screen first so the pop-over gets laid out before positioning it
    getPopOverHelp().show(nodeOwner, -100000.0, -10000.0, Duration.ZERO);
    Bounds boundsButton = nodeOwner.localToScreen(nodeOwner.getBoundsInLocal());
    Bounds boundsSetupPane = pnlSetup.getLayoutBounds();

    // The position is offset by the part of the setup pane's size lost to scaling. At a scale of
    // 0.8 with a 400-wide pane, x is the owner's right edge plus its width minus 80. runLater
    // defers this second show until after the current event handling.
    Platform.runLater(() -> getPopOverHelp()
                                 .show(nodeOwner, boundsButton.getMaxX() + boundsButton.getWidth() - boundsSetupPane.getWidth() * (1.0 - CorbitClientUtil.POP_HELP_SCALE), boundsButton.getMinY() + boundsButton.getHeight() - boundsSetupPane.getHeight() * (1.0 - CorbitClientUtil.POP_HELP_SCALE), Duration.millis(100.0)));

  }

  public static List<ACorbitTransferableSetupPane<? extends TransferContainer>> setupPanes() {
    if (mlstSetupPane == null) {
      mlstSetupPane = new ArrayList<>();
    }

    return mlstSetupPane;
  }
}
