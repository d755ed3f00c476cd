package se.obmevo.corbit.client;
import java.time.LocalDate;
import java.time.LocalDateTime;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import org.controlsfx.control.decoration.Decorator;
import se.obmevo.corbit.client.layout.component.CorbitLayoutFTPActionConnection;
import se.obmevo.corbit.client.layout.component.CorbitLayoutFTPSourceConnection;
import se.obmevo.corbit.client.layout.component.CorbitLayoutMacroBrowseFolderTextField;
import se.obmevo.corbit.client.layout.component.CorbitLayoutMacroTextField;
import se.obmevo.corbit.client.layout.component.CorbitLayoutTextArea;
import se.obmevo.corbit.client.layout.component.CorbitLayoutTextField;
import se.obmevo.corbit.client.layout.component.CorbitLayoutToggleSwitch;
import se.obmevo.corbit.client.layout.model.CorbitLayoutFTPActionConnectionModel;
import se.obmevo.corbit.client.layout.model.CorbitLayoutFTPSourceConnectionModel;
import se.obmevo.corbit.common.CorbitUserModel;
import se.obmevo.corbit.common.CorbitUserRole;
import se.obmevo.core.layout.LayoutTextAreaModel;
import se.obmevo.core.layout.LayoutTextFieldModel;
import se.obmevo.core.layout.LayoutToggleSwitchModel;
import se.obmevo.fx.ASetupPane;
import se.obmevo.fx.KeyboardUtil;
import se.obmevo.fx.OkCancelListener;
import se.obmevo.fx.StageUtil;
import se.obmevo.fx.util.AlertUtil;
import se.obmevo.util.TextUtil;

public class CorbitClientUtil {

    // Logs a change of the broadcast backup server.
    private static void onBroadcastBackupServerChanged(
            ObservableValue ov, String oldbbserver, String newbbserver) {
        CorbitClient.debug(new StringBuilder( //
                "Sets broadcast backup server: ")
                .append(newbbserver).toString());
    }

    // Logs a change of the broadcast server.
    private static void onBroadcastServerChanged(
            ObservableValue ov, String oldbserver, String newbserver) {
        CorbitClient.debug(new StringBuilder( //
                "Sets broadcast server: ")
                .append(newbserver).toString());
    }

    // Server location changes are ignored.
    private static void onServerLocationChanged(
            ObservableValue ov, ServerLocation oldsloc, ServerLocation newsloc) {
    }

    // Exit the application.
    private static void exitApplication(ActionEvent ae) {
        // Ends the JVM with status 0, so nothing after this call runs.
        System.exit(0);
    }

    private static void showManualAction(ActionEvent ae) {
        showManual();
    }

    // Time range, by default the whole of today.
    public static class MinMaxTime {
        public LocalDateTime mtimeMin, mtimeMax;
        public MinMaxTime() {
            // The maximum has zero nanoseconds. A time such as 23:59:59.500 today therefore falls
            // after mtimeMax.
            this(LocalDate.now().atStartOfDay(),
                    LocalDate.now().atTime(23, 59, 59));
        }
        public MinMaxTime(LocalDateTime datemin, LocalDateTime datemax) {
            this.mtimeMin = datemin;
            this.mtimeMax = datemax;
        }
    }

    // Attach the cancel notification to the setup pane's window when the scene is set.
    private static void attachSetupPaneCloseHandler(final ASetupPane ssp,
            final OkCancelListener ocl, ObservableValue o,
            Scene oldscene, Scene newscene) {
        // A null scene means the pane was taken out of its scene, so no handler is attached.
        if (newscene != null) {
            if (newscene.getWindow() != null) {
                // A window has a single onHiding handler, so this replaces any handler set before.
                newscene.getWindow().setOnHiding(e -> {
                    // Window is hiding
                    onSetupSceneWindowHiding(ssp, ocl, e);
                });
            } else {
                // No window yet: wait for it, then attach the hiding handler.
                newscene.windowProperty().addListener(
                        (ov, oldw, neww) -> {
                    // The listener stays registered, so each later window change sets the hiding
                    // handler again.
                    onSetupSceneWindowChanged(ssp, ocl, ov, oldw, neww);
                });
            }
        }
    }

    /*
     * Close the stage with the given id.
     */
    private static void closeStageOnAction(
            String stuuid, ActionEvent evt) {
        // Close the 'stage'.
        Stage stageC = StageUtil.getStage(stuuid, false, null);
        // When no stage has this id, nothing is closed and no listener is notified.
        if (stageC != null) {
            // Closing the stage causes the event handler to be called.
            stageC.close();
        }
    }
    private static void closeOtherStageOnAction(
            String stuuid, ActionEvent evt) {
        // Close the 'stage'.
        Stage stageC = StageUtil.getStage(stuuid, false, null);
        if (stageC != null) {
            // Closing the stage causes the event handler to be called.
            stageC.close();
        }
    }

    /*
     * Save all the data and close stage.
     */
    private static void saveSetupPaneAndClose(
            final ASetupPane pane, final OkCancelListener listener,
            String stuuid, ActionEvent evt) {
        // Save the pane.
        pane.save();
        // This flag must be set before the stage is closed. Closing fires the hiding handler,
        // which would otherwise also report CANCEL.
        pane.setUserData(true); // Save is done.
        // Notify listener.
        if (listener != null) {
            // OK is sent after save() has run, together with the pane's original data model. A
            // null listener is skipped, so OK is never reported then.
            listener.ocResult(OkCancelListener.BUTTON.OK,
                    pane.getOriginalDataModel());
        }
        // Close the 'stage'.
        Stage stageC = StageUtil.getStage(stuuid, false, null);
        // When no stage has this id, the save and OK notice have already happened but nothing is
        // closed.
        if (stageC != null) {
            // Closing the stage causes the event handler to be called.
            stageC.close();
        }
    }

    // Attach the cancel notification to the conflict pane's window when the scene is set.
    private static void attachImportConflictCloseHandler(
            final ImportConflictPane ssp, final OkCancelListener ocl,
            ObservableValue o, Scene oldscene, Scene newscene) {
        // A null scene means the pane was taken out of its scene, so no handler is attached.
        if (newscene != null) {
            if (newscene.getWindow() != null) {
                // A window has a single onHiding handler, so this replaces any handler set before.
                newscene.getWindow().setOnHiding(e -> {
                    // Window is hiding
                    onImportSceneWindowHiding(ssp, ocl, e);
                });
            } else {
                // No window yet: wait for it, then attach the hiding handler.
                newscene.windowProperty().addListener(
                        (ov, oldw, neww) -> {
                    onImportSceneWindowChanged(ssp, ocl, ov, oldw, neww);
                });
            }
        }
    }

    private static void closeImportStageOnAction(
            String stuuid, ActionEvent evt) {
        // Close the 'stage'.
        Stage stageC = StageUtil.getStage(stuuid, false, null);
        if (stageC != null) {
            // Closing the stage causes the event handler to be called.
            stageC.close();
        }
    }

    private static void stepPreviousAction(
            ImportConflictPane icpane, ActionEvent evt) {
        icpane.stepPrevious();
    }

    private static void stepNextAction(
            ImportConflictPane icpane, ActionEvent evt) {
        icpane.stepNext();
    }

    /*
     * Save all the data and close stage.
     */
    private static void saveImportConflictAndClose(
            final ImportConflictPane pane, final OkCancelListener listener,
            String stuuid, ActionEvent evt) {
        // Save the pane.
        pane.save();
        // This flag must be set before the stage is closed. Closing fires the hiding handler,
        // which would otherwise also report CANCEL.
        pane.setUserData(true); // Save is done.
        // Notify listener.
        if (listener != null) {
            // OK is sent after save() has run, together with the pane's original data model. A
            // null listener is skipped.
            listener.ocResult(OkCancelListener.BUTTON.OK,
                    pane.getOriginalDataModel());
        }
        // Close the 'stage'.
        Stage stageC = StageUtil.getStage(stuuid, false, null);
        // When no stage has this id, the save and OK notice have already happened but nothing is
        // closed.
        if (stageC != null) {
            // Closing the stage causes the event handler to be called.
            stageC.close();
        }
    }

    private static void addTitledContentStyle(
            ObservableValue observableScene, Node oldScene, Node newScene) {
        // The new node is null when the content is removed. The class is appended each time a node
        // is set, and the list accepts repeats.
        if (newScene != null) {
            // CSS style data
            newScene.getStyleClass().add("titled-content");
        }
    }

    /*
     * Keyboard support.
     */
    private static void syncAltKeyState(KeyEvent ke) {
        // Make the changes to ALT properties.
        KeyboardUtil.keyALTPressedProperty().set(ke.isAltDown());
    }

    /**
     * The layout model must be a CorbitLayoutFTPActionConnectionModel, or the cast throws
     * ClassCastException.
     */
    private static void setFtpActionConnectionPrompt(
            CorbitLayoutFTPActionConnection conn,
            ObservableValue o, String old, String newPrompt) {
        // Set the model data equal to UI data.
        ((CorbitLayoutFTPActionConnectionModel)(conn.getLayoutModel()))
                .setServerAddressPrompt(newPrompt);
    }

    private static void setFtpActionConnectionText(
            CorbitLayoutFTPActionConnection conn,
            ObservableValue o, String old, String newText) {
        // Set the model data equal to UI data.
        ((CorbitLayoutFTPActionConnectionModel)(conn.getLayoutModel()))
                .setServerAddressText(newText);
    }

    /**
     * The layout model must be a CorbitLayoutFTPSourceConnectionModel, or the cast throws
     * ClassCastException.
     */
    private static void setFtpSourceConnectionPrompt(
            CorbitLayoutFTPSourceConnection conn,
            ObservableValue o, String old, String newPrompt) {
        // Set the model data equal to UI data.
        ((CorbitLayoutFTPSourceConnectionModel)(conn.getLayoutModel()))
                .setServerAddressPrompt(newPrompt);
    }

    private static void setFtpSourceConnectionText(
            CorbitLayoutFTPSourceConnection conn,
            ObservableValue o, String old, String newText) {
        // Set the model data equal to UI data.
        ((CorbitLayoutFTPSourceConnectionModel)(conn.getLayoutModel()))
                .setServerAddressText(newText);
    }

    private static void setBrowseFolderFieldPrompt(
            CorbitLayoutMacroBrowseFolderTextField tf,
            ObservableValue o, String old, String newPrompt) {
        // Set the model data equal to UI data.
        ((LayoutTextFieldModel) (tf.getLayoutModel())).setPromptText(newPrompt);
    }

    private static void setBrowseFolderFieldText(
            CorbitLayoutMacroBrowseFolderTextField tf,
            ObservableValue o, String old, String newText) {
        // Set the model data equal to UI data.
        ((LayoutTextFieldModel)(tf.getLayoutModel())).setText(newText);
    }

    private static void setMacroFieldPrompt(
            CorbitLayoutMacroTextField ctf,
            ObservableValue o, String str, String newText) {
        // Set the model data equal to UI data.
        ((LayoutTextFieldModel)(ctf.getLayoutModel())).setPromptText(newText);
    }

    private static void setMacroFieldText(
            CorbitLayoutMacroTextField ctf,
            ObservableValue o, String oldtext, String newtext) {
        // Set the model data equal to UI data.
        ((LayoutTextFieldModel)(ctf.getLayoutModel())).setText(newtext);
    }

    private static void setTextAreaPrompt(CorbitLayoutTextArea clta,
            ObservableValue o, String old, String newtext) {
        // Set the model data equal to UI data.
        ((LayoutTextAreaModel)(clta.getLayoutModel())).setPromptText(newtext);
    }

    private static void setTextAreaText(CorbitLayoutTextArea clta,
            ObservableValue o, String old, String newtext) {
        // Set the model data equal to UI data.
        ((LayoutTextAreaModel)(clta.getLayoutModel())).setText(newtext);
    }

    private static void setTextFieldPrompt(CorbitLayoutTextField ctf,
            ObservableValue o, String oldtext, String newtext) {
        // Set the model data equal to UI data.
        ((LayoutTextFieldModel)(ctf.getLayoutModel())).setPromptText(newtext);
    }

    private static void setTextFieldText(CorbitLayoutTextField ctf,
            ObservableValue o, String oldtext, String newtext) {
        // Set the model data equal to UI data.
        ((LayoutTextFieldModel)(ctf.getLayoutModel())).setText(newtext);
    }

    /**
     * A null newSwitchOn is passed on to the model unchanged.
     */
    private static void setToggleSwitchSelected(
            CorbitLayoutToggleSwitch clts,
            ObservableValue o, Boolean oldSwitchOn, Boolean newSwitchOn) {
        // Set the model data equal to UI data.
        ((LayoutToggleSwitchModel)(clts.getLayoutModel()))
                .setSelected(newSwitchOn);
    }

    private static void setToggleSwitchText(CorbitLayoutToggleSwitch clts,
            ObservableValue o, String oldSwitchText, String newSwitchText) {
        // Set the model data equal to UI data.
        ((LayoutToggleSwitchModel)(clts.getLayoutModel()))
                .setText(newSwitchText);
    }

    // Mark the button as compulsory while the value is false.
    private static void updateCompulsoryDecoration(
            Button propertyButton,
            ObservableValue o, Boolean oldV, Boolean newV) {

        // The change is deferred to the FX application thread. It uses newV as captured when the
        // value changed.
        Platform.runLater(() -> {
            if (newV == false) {
                // The decoration is added only when none is present, so repeated false values do
                // not stack decorations. This relies on equality with the object returned by
                // getDecorationCompulsory().
                if (Decorator.getDecorations(propertyButton) == null ||
                        !Decorator.getDecorations(propertyButton)
                        .contains(getDecorationCompulsory())) {
                    // A required property.
                    Decorator.addDecoration(propertyButton,
                            getDecorationCompulsory());
                }
            } else {
                // The decorations are checked for null before contains() is called. This covers a
                // button that never had a decoration.
                if (Decorator.getDecorations(propertyButton) != null
                        && Decorator.getDecorations(propertyButton)
                        .contains(getDecorationCompulsory())) {
                    Decorator.removeDecoration(propertyButton,
                            getDecorationCompulsory());
                }
            }
        });
    }

    // Mark the button as compulsory while the value is false.
    private static void updateCompulsoryDecorationForImport(
            final Button propertyButton,
            ObservableValue o, Boolean oldV, Boolean newV) {

        // The change is deferred to the FX application thread. It uses newV as captured when the
        // value changed.
        Platform.runLater(() -> {
            if (newV == false) {
                // The decoration is added only when none is present, so repeated false values do
                // not stack decorations.
                if (Decorator.getDecorations(propertyButton) == null ||
                        !Decorator.getDecorations(propertyButton)
                        .contains(getDecorationCompulsory())) {
                    // A required property.
                    Decorator.addDecoration(propertyButton,
                            getDecorationCompulsory());
                }
            } else {
                // The decorations are checked for null before contains() is called.
                if (Decorator.getDecorations(propertyButton) != null
                        && Decorator.getDecorations(propertyButton)
                        .contains(getDecorationCompulsory())) {
                    Decorator.removeDecoration(propertyButton,
                            getDecorationCompulsory());
                }
            }
        });
    }

    private static void onUserModelChanged(ObservableValue o,
            CorbitUserModel oldUser, CorbitUserModel newUser) {
        // Only a READ user gets the notice. A null user also becomes read-only, but gets no
        // notice.
        if (newUser != null && newUser.getRole() == CorbitUserRole.READ) {
            // The alert is shown later on the FX thread, while the read-only flag below is set at
            // once on the calling thread.
            Platform.runLater(() -> {
                AlertUtil.notification("", TextUtil.get("dialogTextReadOnlyUser")).showInformation();
            });
        }
        // Read-only without a user or with the READ role.
        readOnlyProperty().set(
                newUser == null || newUser.getRole() == CorbitUserRole.READ);
    }

    // Attach the cancel notification once the setup pane's window is set.
    private static void onSetupSceneWindowChanged(
            final ASetupPane ssp, final OkCancelListener ocl,
            ObservableValue o, Window oldW, Window newW) {
        // Replaces any earlier onHiding handler on the new window.
        newW.setOnHiding(e -> {
            // Window is hiding
            onSetupWindowHiding(ssp, ocl, e);
        });
    }
    private static void onSetupSceneWindowHiding(
            final ASetupPane ssp, final OkCancelListener ocl, WindowEvent e) {
        // The user data is TRUE only after a save, so closing after a save sends no CANCEL. Any
        // other hide, such as the window close button or a plain close action, reports CANCEL with
        // a null model. The listener is called without a null check here, so it must be set
        // whenever the window can hide unsaved.
        if (!Boolean.TRUE.equals(ssp.getUserData())) {
            // Notify listener the setup is cancelled.
            ocl.ocResult(OkCancelListener.BUTTON.CANCEL, null);
        }
    }

    // Attach the cancel notification once the conflict pane's window is set.
    private static void onImportSceneWindowChanged(
            final ImportConflictPane ssp, final OkCancelListener ocl,
            ObservableValue o, Window olw, Window newW) {
        // Replaces any earlier onHiding handler on the new window.
        newW.setOnHiding(e -> {
            // Window is hiding
            onImportWindowHiding(ssp, ocl, e);
        });
    }
    private static void onImportSceneWindowHiding(
            final ImportConflictPane ssp, final OkCancelListener ocl, WindowEvent e) {
        // The user data is TRUE only after a save, so closing after a save sends no CANCEL. Any
        // other hide reports CANCEL with a null model. The listener is called without a null
        // check, so it must be set.
        if (!Boolean.TRUE.equals(ssp.getUserData())) {
            // Notify listener the setup is cancelled.
            ocl.ocResult(OkCancelListener.BUTTON.CANCEL, null);
        }
    }

    // Notify cancel when the window hides without a save.
    private static void onSetupWindowHiding(
            ASetupPane setuppane, OkCancelListener ocl, WindowEvent e) {
        // The user data is TRUE only after a save, so a save-and-close reports OK alone. Every
        // other hide reports CANCEL with a null model.
        if (!Boolean.TRUE.equals(setuppane.getUserData())) {
            // Notify listener the setup is cancelled.
            ocl.ocResult(OkCancelListener.BUTTON.CANCEL, null);
        }
    }

    // Notify cancel when the window hides without a save.
    private static void onImportWindowHiding(
            ImportConflictPane icpane, OkCancelListener ocl, WindowEvent e) {
        // The user data is TRUE only after a save, so a save-and-close reports OK alone. Every
        // other hide reports CANCEL with a null model.
        if (!Boolean.TRUE.equals(icpane.getUserData())) {
            // Notify listener the setup is cancelled.
            ocl.ocResult(OkCancelListener.BUTTON.CANCEL, null);
        }
    }
}
