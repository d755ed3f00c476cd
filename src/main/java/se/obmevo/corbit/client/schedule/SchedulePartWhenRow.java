/*
 * Edits one when-restriction with a combo box of four restriction setup panes (time, day of week,
 * day of month, month of year) and a stack pane that shows the chosen one. Choosing a type swaps
 * the displayed pane and rewires the invalidation listener, so only the current pane's edits mark
 * the row changed. The row's restriction is read from, and loaded into, the setup pane that
 * matches the type. Each row owns its own four pane instances.
 */
package se.obmevo.corbit.client.schedule;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;

import se.obmevo.corbit.client.schedulepartwhen.restriction.RestrictionPaneDayOfMonth;
import se.obmevo.corbit.client.schedulepartwhen.restriction.RestrictionPaneDayOfWeek;
import se.obmevo.corbit.client.schedulepartwhen.restriction.RestrictionPaneMonthOfYear;
import se.obmevo.corbit.client.schedulepartwhen.restriction.RestrictionPaneTime;
import se.obmevo.corbit.client.schedulepartwhen.restriction.SchedulePartWhenRestrictionSetup;
import se.obmevo.corbit.common.SchedulePartWhenRestrictionModel;
import se.obmevo.fx.AChangePane;
import se.obmevo.fx.BComboBox;
import se.obmevo.fx.IRowItem;

public class SchedulePartWhenRow extends AChangePane implements IRowItem {
    
    private static final long               serialVersionUID    = 1L;
    private IntegerProperty                 mpropIndex          = null;
    private HBox                            mpnlContent         = null;
    /**
     * The combo items are the setup panes themselves; the cell factory shows their human names.
     */
    private BComboBox<SchedulePartWhenRestrictionSetup> mcmbType            = null;
    private StackPane                       mpnlSetup           = null;
    private ObjectProperty<Node>            mpropDisplay        = null;
    /**
     * The pane currently shown in the setup container and listened to for changes.
     */
    private SchedulePartWhenRestrictionSetup            mpnlCurrent         = null;
    
    
    
    public SchedulePartWhenRow() {
        
        //Style 
        setMaxWidth(Double.MAX_VALUE);
        getStyleClass().add("schedule-part-restriction-row");
        
        //Build
        getChildren().add(getPaneContent());
        
        //Init setups
        getComboType().getItems().add(new RestrictionPaneTime());
        getComboType().getItems().add(new RestrictionPaneDayOfWeek());
        getComboType().getItems().add(new RestrictionPaneDayOfMonth());
        // Setting the first item as the default fires the value listener, so the time pane is
        // shown as soon as the row is built.
        getComboType().getItems().add(new RestrictionPaneMonthOfYear());
        
        //Set default
        getComboType().setValue(getComboType().getItems().get(0));
    }
    
    protected void clearImpl() {
        
    }
    
     
    public ObjectProperty<Node> displayProperty() {
        if(mpropDisplay == null) {
            mpropDisplay = new SimpleObjectProperty<>(this, "display", this);
        }
        return mpropDisplay;
    }
    
    private BComboBox<SchedulePartWhenRestrictionSetup> getComboType() {
        if(mcmbType == null) {
            mcmbType = new BComboBox<>();
            mcmbType.getStyleClass().add("types");
            
            mcmbType.setCellFactory((view) -> {
                
                ListCell<SchedulePartWhenRestrictionSetup> cell = new ListCell<SchedulePartWhenRestrictionSetup>() {
                    @Override
                    protected void updateItem(SchedulePartWhenRestrictionSetup item, boolean empty) {
                        super.updateItem(item, empty);

                        if (item != null && !empty) {
                            setText(item.getHumanName());
                        }
                        else {
                            setText(null);
                            setGraphic(null);
                        }
                    }
                };

                return cell;

            });

            // Using the same factory for the button cell makes the closed combo show the human
            // name as well; the factory ignores its list-view argument, so passing null is
            // harmless.
            mcmbType.setButtonCell(mcmbType.getCellFactory().call(null));
            
            mcmbType.valueProperty().addListener(getInvalidationListener());
            // Fires after the invalidation listener registered just above and shows the newly
            // selected pane.
            mcmbType.valueProperty().addListener((observable, oldValue, newValue) -> showRestrictionSetup(mcmbType.getValue()));
            
        }
        return mcmbType;
    }
    
    @Override
    public int getIndex() {
        return indexProperty().get();
    }
    
    private HBox getPaneContent() {
        if(mpnlContent == null) {
            mpnlContent = new HBox();
            mpnlContent.setMaxWidth(Double.MAX_VALUE);
            mpnlContent.setAlignment(Pos.TOP_LEFT);
            mpnlContent.getStyleClass().add("content");
            
            mpnlContent.getChildren().add(getComboType());
            mpnlContent.getChildren().add(getPaneSetup());
            HBox.setHgrow(getPaneSetup(), Priority.ALWAYS);
        }
        return mpnlContent;
    }
    
    private StackPane getPaneSetup() {
        if(mpnlSetup == null) {
            mpnlSetup = new StackPane();
            mpnlSetup.setMaxWidth(Double.MAX_VALUE);
            mpnlSetup.getStyleClass().add("setup-container");
        }
        return mpnlSetup;
    }
    
    public SchedulePartWhenRestrictionModel getRestriction() {
        
        
        // Gives null when no type is selected; otherwise it returns the selected pane's model.
        return getComboType().getValue() == null ? null : getComboType().getValue().getRestrictionModel();
        
    }
    
    
    public boolean hasExactTime() {
        SchedulePartWhenRestrictionModel                    mod         = getRestriction();
        // A row counts as exact only if its restriction ID is "hourOfDay" and its value element
        // carries an "exact" attribute; the null test runs first, so a missing model gives false.
        return (mod != null  && mod.getRestrictionID().equals("hourOfDay") && mod.getValue().hasAttribute("exact") ? true : false);
    }
    
    @Override
    public IntegerProperty indexProperty() {
        if(mpropIndex == null) {
            mpropIndex = new SimpleIntegerProperty(this, "index");
        }
        return mpropIndex;
    }

    public void setIndex(int iIndex) {
        indexProperty().set(iIndex);
    }
    
    public void setRestriction(SchedulePartWhenRestrictionModel restriction) {
        
        
        // A null restriction is matched by the empty ID. If no pane's ID equals strID, the loop
        // ends without changing the selection.
        String  strID       = restriction == null ? "" : restriction.getRestrictionID();
        
        for(SchedulePartWhenRestrictionSetup pnl : getComboType().getItems()) {
            if(!strID.equals(pnl.getRestrictionID())) {
                continue;
            }
            // The model is loaded into the pane before it is selected, so the pane already holds
            // the data when it is shown. The first pane with a matching ID wins.
            pnl.setRestrictionModel(restriction);
            getComboType().setValue(pnl);
            break;
        }
        
        strID = null;
        
    }
    
    private void showRestrictionSetup(SchedulePartWhenRestrictionSetup restriction) {
        // Reselecting the pane that is already current changes nothing.
        if(mpnlCurrent != null && mpnlCurrent.equals(restriction)) {
            return;
        }
        
        //Remove old
        if(mpnlCurrent != null) {
            // Detaching the listener from the old pane keeps its later changes from marking this
            // row changed.
            mpnlCurrent.latestChangeTimeProperty().removeListener(getInvalidationListener());
        }
        
        //Set new, add listener
        mpnlCurrent = restriction;
        if(mpnlCurrent != null) {
            mpnlCurrent.latestChangeTimeProperty().addListener(getInvalidationListener());
        }
        
        //Toggle
        for(SchedulePartWhenRestrictionSetup pnl : getComboType().getItems()) {
            // Only the current pane is left visible; every other pane is hidden.
            pnl.setVisible(mpnlCurrent != null && mpnlCurrent.equals(pnl));
        }
        
        //Swap
        getPaneSetup().getChildren().clear();
        getPaneSetup().getChildren().add(mpnlCurrent);
    }
    
    
}
