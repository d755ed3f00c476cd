/*
 * Sets up a task that fetches assets: it adds no controls of its own, and on save it stores, as
 * setup XML, a task model filled only by the base class's updateTask.
 */
package se.obmevo.corbit.client.portfolio;

import java.io.IOException;

import javafx.scene.layout.GridPane;

import se.obmevo.corbit.common.portfolio.IPortfolioServerDataSource;
import se.obmevo.corbit.common.portfolio.PortfolioTaskGetAssetModel;

public class PortfolioTaskSetupGetAssets extends APortfolioTaskSetupAsset {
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
        PortfolioTaskGetAssetModel task = new PortfolioTaskGetAssetModel();
        updateTask(task);

        try {
            mod.setPortfolioTaskSetup(task.toXML());
        } catch(IOException e){
            e.printStackTrace();
        }

        task = null;
    }
}
