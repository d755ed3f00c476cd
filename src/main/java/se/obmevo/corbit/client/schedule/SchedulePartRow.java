/*
 * Shows one schedule part as a row in a dynamic list, with a one-line summary and an edit button
 * that opens a modal dialog around a SchedulePartPane. The row listens for the part's "LUT"
 * property changes to refresh its summary. Starting an edit puts "unsaved" and "scheduleRow" into
 * the part's temp properties. OK clears the unsaved flag and bumps the row's latest-change time;
 * Cancel removes the row from its list if the part is still flagged unsaved. The dialog and its
 * setup pane are built once per row and reused for later edits.
 */
package se.obmevo.corbit.client.schedule;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.UUID;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.common.SchedulePartModel;
import se.obmevo.core.IVersionModel;
import se.obmevo.fx.ASetupPane;
import se.obmevo.fx.DynamicRowList;
import se.obmevo.fx.IRowItem;
import se.obmevo.fx.LFXUtil;
import se.obmevo.fx.OkCancelListener;
import se.obmevo.fx.RoundButton;
import se.obmevo.fx.StageUtil;
import se.obmevo.util.TextUtil;

public class SchedulePartRow extends StackPane implements IRowItem  {
    
    /**
     * Owning list, used both as the dialog's owner window and to remove this row on a cancelled
     * new part.
     */
    private DynamicRowList<?>           mlst                = null;
    private LongProperty                mpropLatestChange   = null;
    private IntegerProperty             mpropIndex          = null;
    private ObjectProperty<Node>        mpropDisplay        = null;
    /**
     * A single listener instance is kept so the same object can be removed from the previous part
     * in setSchedulePart.
     */
    private PropertyChangeListener      mlistenerUpdate     = null;
    
    private SchedulePartModel           mpart               = null;
    private SchedulePartPane            mpnlPartSetup    = null;
    private Label                       mlblInfo            = null;
    private RoundButton                 mbtnEdit            = null;
    
    private Stage                       mdlgEdit            = null;
    
    public SchedulePartRow(DynamicRowList<?> lst) {
        mlst = lst;
        setMaxWidth(Double.MAX_VALUE);
        setMaxHeight(Double.MAX_VALUE);
        getStyleClass().add("schedule-part-row");
        
        HBox h = new HBox();
        h.setAlignment(Pos.CENTER_LEFT);
        h.getStyleClass().add("schedule-part-row-container");
        h.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        h.setSpacing(8);
        h.getChildren().addAll(
                getLabelInfo(),
                getButtonEdit());
        HBox.setHgrow(getLabelInfo(), Priority.ALWAYS);
        
        getChildren().add(h);
    }

    
    public ObjectProperty<Node> displayProperty() {
        if(mpropDisplay == null) {
            // The display node is the row itself.
            mpropDisplay = new SimpleObjectProperty<Node>(this, "display", this);
        }
        return mpropDisplay;
    }
    
    protected RoundButton getButtonEdit() {
        if(mbtnEdit == null) {
            mbtnEdit = new RoundButton(22);
            mbtnEdit.setGraphic(LFXUtil.createCircleIconPane(16, "ellipsis"));
            
            // Edits started from the button pass false, so cancelling them never deletes the row.
            mbtnEdit.setOnMouseClicked((event) -> startEditSchedulePart(false));
        }
        return mbtnEdit;
    }
    
    protected Stage getDialogEdit() {
        if(mdlgEdit == null) {
            
            // The random suffix gives each row's dialog a distinct stage id.
            String      strStageID  = "editAdditionalSourceScanSetup-" + UUID.randomUUID().toString();
            // The cast through a wildcard lets the part pane be passed where a setup pane over a
            // version model is expected.
            Scene       scene       = CorbitClientUtil.createEditScene(strStageID, (ASetupPane<? extends IVersionModel>) (ASetupPane<?>) getPaneSetup(), new OkCancelListener() {
                @Override
                public void ocResult(BUTTON btn, Object obj) {
                    // Dropping "unsaved" here means a later cancel on this part no longer removes
                    // the row.
                    if(btn == BUTTON.OK) {
                        //Remove unsaved flag
                        getSchedulePart().getTempProperties().remove("unsaved");
                        updateLatestChange();
                    }
                    //Cancel, delete
                    else {
                        // The null check avoids unboxing a missing flag. The flag holds the
                        // fDeleteOnCancel value given to startEditSchedulePart, so only edits
                        // started with true delete the row on cancel.
                        if(getSchedulePart().getTempProperties().get("unsaved") != null && ((Boolean)getSchedulePart().getTempProperties().get("unsaved")) == true) {
                            
                            // The removal runs later on the JavaFX application thread, after this
                            // callback has returned.
                            Platform.runLater(() -> {
                                SchedulePartRow schedulePartRow = (SchedulePartRow) getSchedulePart().getTempProperties().get("scheduleRow");
                                mlst.removeRow(mlst.getItems().indexOf(SchedulePartRow.this));
                                
                            });
                        }
                    }
                }
            });
            
            //Stage
            mdlgEdit = StageUtil.getStage(strStageID, true, scene);
            
            // JavaFX allows initOwner, initModality and initStyle only before a stage is first
            // shown, so they are applied only while the stage has no owner yet.
            if(mdlgEdit.getOwner() == null) {
                mdlgEdit.setHeight(500);
                // The row list must already be in a scene when the first edit opens, because its
                // window becomes the dialog's owner.
                mdlgEdit.initOwner(mlst.getScene().getWindow());
                mdlgEdit.initModality(Modality.WINDOW_MODAL);
                mdlgEdit.initStyle(StageStyle.UTILITY);
                mdlgEdit.setTitle(TextUtil.get("additionalSetup"));
                
            }
        }

        return mdlgEdit;
    } 
    
    @Override
    public int getIndex() {
        return indexProperty().get();
    }

    private Label getLabelInfo() {
        if(mlblInfo == null) {
            mlblInfo = new Label();
            mlblInfo.setMaxWidth(Double.MAX_VALUE);
        }
        return mlblInfo;
    }
    
    private PropertyChangeListener getListenerUpdate() {
        if(mlistenerUpdate == null) {
            mlistenerUpdate = new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    // Recomputes the summary from whatever part is current when the event arrives;
                    // with no part it shows an empty label.
                    getLabelInfo().setText(mpart == null ? "" : CorbitClientUtil.getSchedulePartString(mpart));
                }
            };
        }
        return mlistenerUpdate;
    }
    
    private SchedulePartPane getPaneSetup() {
        if(mpnlPartSetup == null) {
            mpnlPartSetup = new SchedulePartPane();
        }
        return mpnlPartSetup;
    }
    public SchedulePartModel getSchedulePart() {
        return mpart;
    }
    
    @Override
    public IntegerProperty indexProperty() {
        if(mpropIndex == null) {
            mpropIndex = new SimpleIntegerProperty(this, "index");
        }
        return mpropIndex;
    }
    
    public LongProperty latestChangeTimeProperty() {
        if(mpropLatestChange == null) {
            // Starts at the row's creation time, so it has a value before any edit.
            mpropLatestChange = new SimpleLongProperty(this, "Latest change time", System.currentTimeMillis());
        }
        return mpropLatestChange;
    }
    
    public void setIndex(int iIndex) {
        indexProperty().set(iIndex);
    }
    
    /**
     * Moves the LUT listener from the old part to the new one, so only the current part updates
     * the label. A null part detaches the listener and empties the label.
     */
    public void setSchedulePart(final SchedulePartModel part) {
        
        if(mpart != null) {
            mpart.removePropertyChangeListener("LUT", getListenerUpdate());
        }
        mpart = part;
        
        if(mpart != null) {
            mpart.addPropertyChangeListener("LUT", getListenerUpdate());
        }
        getLabelInfo().setText(mpart == null ? "" : CorbitClientUtil.getSchedulePartString(mpart));
        
    }
    
    public void startEditSchedulePart(boolean fDeleteOnCancel) {
        // A part must have been set before editing; both temp properties are written on it before
        // the dialog opens.
        getSchedulePart().getTempProperties().put("unsaved", fDeleteOnCancel);
        getSchedulePart().getTempProperties().put("scheduleRow", this);
        
        getPaneSetup().setDataModel(getSchedulePart(), getSchedulePart());
        getDialogEdit().show();
        
    }
    
    private void updateLatestChange() {
        // Listeners are told only when the value actually changes. If OK is pressed within the
        // same millisecond as the previous stamp, no change event fires.
        latestChangeTimeProperty().set(System.currentTimeMillis());
        latestChangeTimeProperty().get();
    }
    
}
