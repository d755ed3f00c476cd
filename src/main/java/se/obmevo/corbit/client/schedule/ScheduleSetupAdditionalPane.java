/*
 * Edits the schedule parts of a schedule model, one SchedulePartRow per part in a
 * SchedulePartDynamicRowList. Loading sizes the list to the part count and hands each part to the
 * row at the same index. Saving collects the rows' parts in row order and stores them under
 * "xml-schedulePartsList". Edits in the list reach this pane's invalidation listener through the
 * list's latest-change property.
 */
package se.obmevo.corbit.client.schedule;

import java.util.ArrayList;
import java.util.List;

import se.obmevo.corbit.common.ScheduleModel;
import se.obmevo.corbit.common.SchedulePartModel;
import se.obmevo.fx.ASetupPane;

public class ScheduleSetupAdditionalPane extends ASetupPane<ScheduleModel> {

    private SchedulePartDynamicRowList mpnlList = null;
        
    public ScheduleSetupAdditionalPane() {
        getStyleClass().add("schedule-setup");
        getStyleClass().add("additional");
        getChildren().add(getPaneSetupList());
        setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
    }

    protected void clearImpl() {
        getPaneSetupList().getItems().clear();
    }

    @Override
    public boolean checkCanSave() {
        // The pane never blocks saving.
        return true;
    }

    @Override
    protected void dataModelChanged(ScheduleModel model) {
        
        //Set all parts
        getPaneSetupList().setInited(false);       
        // The model must not be null; for example, three parts produce three rows, and row i
        // receives part i.
        getPaneSetupList().setRowCount(model.getScheduleParts().size());   
        
        SchedulePartRow row = null;
        int                 iRow        = 0;
        for(SchedulePartModel part : model.getScheduleParts()) {
            
            row = getPaneSetupList().getItems().get(iRow);
            row.setSchedulePart(part);
            
            ++iRow;
            
        }
        
        getPaneSetupList().setInited(true);
        
    }
    
    private SchedulePartDynamicRowList getPaneSetupList() {
        if(mpnlList == null) {
            mpnlList = new SchedulePartDynamicRowList();
            mpnlList.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
            mpnlList.latestChangeTimeProperty().addListener(getInvalidationListener());
        }
        return mpnlList;
    }

    @Override
    public void saveToBackend(ScheduleModel mod) {
        // Saving only copies the row parts into the model.
        updateToDataModel(mod);
    }
    
    @Override
    protected void updateToDataModel(ScheduleModel mod) {

        //Set all parts
        List<SchedulePartModel> lst = new ArrayList<>();
        for(SchedulePartRow row : getPaneSetupList().getItems()) {
            // The list order follows row order, so reordering rows reorders the saved parts.
            lst.add(row.getSchedulePart());
        }
        
        mod.setList("xml-schedulePartsList", lst);

    }

    
          
}
