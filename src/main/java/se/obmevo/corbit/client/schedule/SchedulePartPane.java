/*
 * Edits one schedule part by stacking a "when" restriction list above a standard setup pane in a
 * single vertical box. Loading a model pushes its when-XML into the when pane and hands the model
 * to the setup pane. Saving reverses this: the when pane's XML is written back, and the setup pane
 * writes its own fields. Both subpanes report edits through their latest-change property to this
 * pane's invalidation listener. While any when row holds an exact time, the setup pane is swapped
 * out for an info label.
 */
package se.obmevo.corbit.client.schedule;

import javafx.scene.control.Label;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import se.obmevo.corbit.common.SchedulePartModel;
import se.obmevo.corbit.common.ScheduleTask;
import se.obmevo.fx.ASetupPane;
import se.obmevo.util.TextUtil;

public class SchedulePartPane extends ASetupPane<SchedulePartModel> {
    
    private VBox                  mpnlMain                 = null;
    private Label                 mlblWhen                 = null;
    private SchedulePartWhenPane  mpnlWhen                 = null;
    
    private Label                 mlblSetup                = null;
    private Label                 mlblInfoExactTime        = null;
    /**
     * Setup pane that is attached to the main box only while no when row has an exact time;
     * otherwise mlblInfoExactTime takes its place.
     */
    private ScheduleSetupStandardPane mpnlScanStandardSetup    = null;
    
    public SchedulePartPane() {
        getStyleClass().addAll("schedule-part-setup-pane");
        setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        
        //Build
        getChildren().add(getPaneMain());
        
    }
    
    protected void clearImpl() {
        // setXMLSetup sets the row count to zero before it parses, so passing null drops the
        // existing when rows.
        getPaneWhen().setXMLSetup(null);
        getPaneSetup().clear();
    }
    
    @Override
    public void saveToBackend(SchedulePartModel mod) {}

    @Override
    protected void updateToDataModel(SchedulePartModel model) {

        //When
        model.setWhenXML(getPaneWhen().getXMLSetup());
        //Actual setup
        getPaneSetup().updateToDataModel(model);

    }
    
    @Override
    protected void dataModelChanged(SchedulePartModel model) {
        // A null model yields null XML, which clears the when rows, and a null data model for the
        // setup pane.
        getPaneWhen().setXMLSetup(model == null ? null : model.getWhenXML());
        getPaneSetup().setDataModel(model);
    }
    
    /**
     * Created lazily and added to the main box only while the setup pane is detached.
     */
    private Label getLabelHasExactTime() {
        if(mlblInfoExactTime == null) {
            mlblInfoExactTime = new Label(TextUtil.get("infoExactTimeNoSetupNeeded"));
        }
        return mlblInfoExactTime;
    }
    
    private Label getLabelSetup() {
        if(mlblSetup == null) {
            mlblSetup = new Label(TextUtil.get("setup"));
            mlblSetup.getStyleClass().addAll("headline");
        }
        return mlblSetup;
    }
    
    private Label getLabelWhen() {
        if(mlblWhen == null) {
            mlblWhen = new Label(TextUtil.get("when"));
            mlblWhen.getStyleClass().addAll("headline");
        }
        return mlblWhen;
    }
    
    private VBox getPaneMain() {
        if(mpnlMain == null) {
            mpnlMain = new VBox();
            mpnlMain.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
            mpnlMain.getStyleClass().add("input");
            mpnlMain.getChildren().addAll(
                    getLabelWhen(),
                    getPaneWhen(),
                    getLabelSetup(),
                    getPaneSetup());

            // Both subpanes grow SOMETIMES, so they share any extra vertical space instead of one
            // taking all of it.
            VBox.setVgrow(getPaneWhen(), Priority.SOMETIMES);
            VBox.setVgrow(getPaneSetup(), Priority.SOMETIMES);
        }

        return mpnlMain;
    }
    
    private SchedulePartWhenPane getPaneWhen() {
        if(mpnlWhen == null) {
            mpnlWhen = new SchedulePartWhenPane();
            // Registered before the swap listener below, so every when change both invalidates
            // this pane and re-checks for an exact time.
            mpnlWhen.latestChangeTimeProperty().addListener(getInvalidationListener());
            // The parent checks make the swap idempotent: the setup pane is removed only while it
            // is attached and re-added only while it is detached, so repeated changes never add
            // duplicate children. For example, picking an hourOfDay restriction marked exact
            // removes the setup pane and appends the info label after the "Setup" headline, which
            // stays in place.
            mpnlWhen.latestChangeTimeProperty().addListener((observable, oldValue, newValue) -> {

                //When has exact time a setup is not needed
                if(getPaneWhen().hasExactTime() && getPaneSetup().getParent() != null) {
                    getPaneMain().getChildren().remove(getPaneSetup());
                    getPaneMain().getChildren().add(getLabelHasExactTime());
                }
                else if(!getPaneWhen().hasExactTime() && getPaneSetup().getParent() == null) {
                    getPaneMain().getChildren().remove(getLabelHasExactTime());
                    getPaneMain().getChildren().add(getPaneSetup());
                }

            });
        }
        return mpnlWhen;
    }
    
    private ScheduleSetupStandardPane getPaneSetup() {
        if(mpnlScanStandardSetup == null) {
            // Only these five task types are offered in a part's setup.
            mpnlScanStandardSetup = new ScheduleSetupStandardPane(
                    ScheduleTask.AUTOMATED,
                    ScheduleTask.SECONDLY,
                    ScheduleTask.HOURLY,
                    ScheduleTask.DAILY,
                    ScheduleTask.WEEKLY
                    );
            mpnlScanStandardSetup.latestChangeTimeProperty().addListener(getInvalidationListener());
        }
        return mpnlScanStandardSetup;
    }
}
