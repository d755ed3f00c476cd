/*
 * Serves as the base for portfolio task setup panes: it holds a content grid that subclasses fill
 * through updateContent, and an observable catalog list that mirrors the catalogs of the current
 * model's server bridge. setDataModel moves a serverVCID listener from the old model to the new
 * one, then points the list at the new server. Each later server change does the same on the
 * JavaFX thread. Subclasses see the changes through the catalogsAdded and catalogsRemoved hooks.
 */
package se.obmevo.corbit.client.portfolio;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.layout.GridPane;

import se.obmevo.corbit.client.ACorbitTransferableSetupPane;
import se.obmevo.corbit.common.portfolio.IPortfolioServerDataSource;
import se.obmevo.corbit.common.portfolio.PortfolioCatalogModel;

public abstract class PortfolioTaskSetupPane
	extends ACorbitTransferableSetupPane<IPortfolioServerDataSource> {
	private GridPane mpnlContent;
	private ObservableList<PortfolioCatalogModel> mlstCatalog;
	private transient PropertyChangeListener mlistenerPortfolioServerModel;
	private transient ListChangeListener<PortfolioCatalogModel> mlistenerCatalog;
	/**
	 * The bridge whose catalog list is observed now, kept so the listener can be taken off it when
	 * the server changes.
	 */
	private PortfolioServerBridge mbridgeCatalogs;
	
	public PortfolioTaskSetupPane() {
		super();
		getStyleClass().add("portfolio-task-setup-container");
		
		// Building the grid here calls the subclass's updateContent during construction.
		getChildren().add(getPaneContent());
	}

	protected ObservableList<PortfolioCatalogModel> catalogs() {
		if(mlstCatalog == null) {
			mlstCatalog = FXCollections.observableArrayList();
			mlstCatalog.addListener(new ListChangeListener<PortfolioCatalogModel>() {

				@Override
				public void onChanged(Change<? extends PortfolioCatalogModel> c) {
					// One Change can hold several ranges; each one is forwarded, and a replacement
					// calls both hooks.
					while(c.next()) {
		                if(!c.getAddedSubList().isEmpty())
							catalogsAdded(c.getAddedSubList());
		                if(!c.getRemoved().isEmpty()) 
		                	catalogsRemoved(c.getRemoved());
		            }
				}
				
			});
		}
		return mlstCatalog;
	}
	
	/**
	 * Empty by default; subclasses override them to react to catalogs entering or leaving the
	 * list.
	 */
	protected void catalogsAdded(List<? extends PortfolioCatalogModel> lstData) {}
	protected void catalogsRemoved(List<? extends PortfolioCatalogModel> lstData) {}
	
	protected GridPane getPaneContent() {
		if(mpnlContent == null) {
			mpnlContent = new GridPane();
			mpnlContent.setHgap(8);
			mpnlContent.setVgap(8);
			mpnlContent.getStyleClass().add("content");
			updateContent(mpnlContent);
		}
		return mpnlContent;
	}
	
	protected PortfolioServerBridge getBridge() {
		// Null when there is no model or the model has no server; otherwise the server is cast to
		// ClientPortfolioServerModel to reach its bridge.
		return getOriginalDataModel() != null && getOriginalDataModel().getPortfolioServer() != null ? 
		   ((ClientPortfolioServerModel)getOriginalDataModel().
            getPortfolioServer()).getBridge() : null;
	}
	
	private PropertyChangeListener getListenerPortfolioServerChange() {
		if(mlistenerPortfolioServerModel == null) {
			mlistenerPortfolioServerModel = new PropertyChangeListener() {
				
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					// The model resolves its server after telling the new VCID, so the list follows
					// that server afterwards.
					Platform.runLater(() -> followServerCatalogs());
				}
			};
		}
		return mlistenerPortfolioServerModel;
	}

	@Override
	public void saveToBackend(IPortfolioServerDataSource mod) {
	}
	
	@Override
	public void setDataModel(IPortfolioServerDataSource dataOriginal,
			IPortfolioServerDataSource dataEditing) {
		// The old model must be detached before super.setDataModel. After that call,
		// getOriginalDataModel and getBridge return the new ones.
		if(getOriginalDataModel() != null) {
			getOriginalDataModel().removePropertyChangeListener(
						"serverVCID", 
						getListenerPortfolioServerChange());
		}

		super.setDataModel(dataOriginal, dataEditing);

		if(dataOriginal != null) {
			dataOriginal.addPropertyChangeListener(
						"serverVCID", 
						getListenerPortfolioServerChange());
		}

		// Runs even when dataOriginal is null, which empties the list because getBridge then
		// returns null.
		followServerCatalogs();
	}

	/**
	 * The list shows the catalogs of the model's server from now on (none without a server).
	 */
	private void followServerCatalogs() {
		if(mbridgeCatalogs != null) {
			// Detaching from the old bridge stops its changes from feeding this list.
			mbridgeCatalogs.catalogs().removeListener(getListenerCatalog());
		}
		mbridgeCatalogs = getBridge();

		// Clearing fires the removal hook before the new catalogs arrive: moving from a server
		// with A and B to one with C gives removed [A, B] and then added [C].
		catalogs().clear();
		if(mbridgeCatalogs != null) {
			catalogs().addAll(mbridgeCatalogs.catalogs());
			// The listener is attached after the copy, so the existing catalogs are not added
			// twice.
			mbridgeCatalogs.catalogs().addListener(getListenerCatalog());
		}
	}
	
	private ListChangeListener<PortfolioCatalogModel> getListenerCatalog() {
		if(mlistenerCatalog == null) {
			// One listener instance is kept, so removeListener in followServerCatalogs finds the
			// same object that was added.
			mlistenerCatalog = new ListChangeListener<PortfolioCatalogModel>() {
				
				@Override
				public void onChanged(Change<? extends PortfolioCatalogModel> c) {
					while(c.next()) {
						if(c.wasAdded()) {
							// Added catalogs are appended at the end rather than at the bridge's
							// index, and removeAll drops every equal element.
							catalogs().addAll(c.getAddedSubList());
						}
						if(c.wasRemoved()) {
							catalogs().removeAll(c.getRemoved());
						}
					}
				}
			};
		}
		return mlistenerCatalog;
	}

	@Override
	public abstract void updateToDataModel(IPortfolioServerDataSource mod);

	protected abstract void updateContent(GridPane pnl);
}
