/*
 * Sets up a task that fetches an asset's original: it adds no controls, and on save it writes only
 * the fields that the base class's updateTask puts into the task model, stored as setup XML.
 */
package se.obmevo.corbit.client.portfolio;

import java.io.IOException;

import javafx.scene.layout.GridPane;

import se.obmevo.corbit.common.portfolio.IPortfolioServerDataSource;
import se.obmevo.corbit.common.portfolio.PortfolioTaskGetAssetOriginalModel;

public class PortfolioTaskSetupGetAssetOriginal extends APortfolioTaskSetupAsset {
    @Override
    protected void clearImpl() {
        super.clearImpl();
    }

    @Override
    public void dataModelChanged(IPortfolioServerDataSource mod) {
        super.dataModelChanged(mod);
    }

    @Override
    protected void updateContentImpl(GridPane pnl, int iRow) {
    }

    @Override
    public void updateToDataModel(IPortfolioServerDataSource mod) {
        PortfolioTaskGetAssetOriginalModel task = new PortfolioTaskGetAssetOriginalModel();
        // Only the base-class fields are set, so the XML holds nothing beyond what updateTask
        // writes.
        updateTask(task);

        try {
            // On IOException the trace is printed and the model's previous setup stays in place.
            mod.setPortfolioTaskSetup(task.toXML());
        } catch(IOException e){
            e.printStackTrace();
        }

        task = null;
    }
}
