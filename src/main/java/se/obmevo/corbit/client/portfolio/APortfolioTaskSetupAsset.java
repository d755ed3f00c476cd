/*
 * Edits the catalog, gallery, asset and filter-term settings of an asset portfolio task. It loads
 * them from the task XML in dataModelChanged and writes them back through updateTask. The catalog
 * is picked either from a combo box of known catalogs or by typing an ID; both routes end in
 * catalogIDProperty, whose listener runs catalogIDSet to line up the text field, combo, radio
 * buttons and current catalog. The inherited silent flag stops these controls from feeding changes
 * back into one another. Whenever the current catalog changes, fieldDefUpdated hands its field
 * definitions to the term list, and subclasses add further rows through updateContentImpl.
 */
package se.obmevo.corbit.client.portfolio;

import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.common.portfolio.PortfolioCatalogModel;
import se.obmevo.fx.control.MacroTextField;
import se.obmevo.util.TextUtil;

public abstract class APortfolioTaskSetupAsset extends PortfolioTaskSetupPane
{

/**
 * One shared listener instance, so the exact object added to one catalog can later be removed from
 * it when another catalog becomes current.
 */
private java.beans.PropertyChangeListener mlistenerFieldDef;

private StringProperty mpropCatalogID;

private Label mlblCatalog;
private ToggleGroup mgroupCatalog;
private HBox mpnlCatalog;

private RadioButton mrbtnCatalogList;

private PortfolioCatalogComboBox mcmbCatalog;

private RadioButton mrbtnCatalogID;

private MacroTextField mtfCatalogID;

private Label mlblGallery;

private MacroTextField mtfGalleryID;

private Label mlblAsset;

private MacroTextField mtfAssetID;

private Label mlblFilter;

private PortfolioAssetTermRowList mpnlTermList;

/**
 * Catalog resolved from the current ID; stays null when the ID matches no item in the combo.
 */
private PortfolioCatalogModel mcat;

/**
 * The listener acts only when the panel is not silent, and it turns silent during catalogIDSet so
 * the text field and toggle listeners it triggers do not write back into this property; fireChange
 * then runs once per accepted change.
 */
private StringProperty catalogIDProperty()
{
	if (mpropCatalogID == null)
	{
		mpropCatalogID		= new SimpleStringProperty(this, "catalog ID", "");
		mpropCatalogID.addListener((obsVal, oldVal, newVal) ->
			{
			if (!isSilent())
				{
				setSilent(true);
				catalogIDSet(newVal);
				setSilent(false);
				fireChange();
				}
			});		
		}
	return mpropCatalogID;
	}

/**
 * Drops the current catalog if its ID differs, mirrors the ID into the text field (null shown as
 * empty), then searches the combo items for an exact ID match. For example, with catalogs "A" and
 * "B", ID "A" selects A in list mode, while ID "X" leaves no catalog, switches to ID mode and
 * clears the term list's definitions.
 */
private void catalogIDSet( String strID)
	{
	se.obmevo.corbit.common.portfolio.PortfolioCatalogModel cat		= null;
	
	// A null ID never equals a catalog ID, so a null ID always drops the current catalog.
	if ( getCatalog() != null && !getCatalog().getID().equals(strID))
		catalogSet( null);
	
	// Setting the text only when it differs avoids a redundant text change event.
	if (!getTextFieldCatalogID().getText().equals( strID == null ? "" : strID) )
		getTextFieldCatalogID().setText( strID == null ? "" : strID);
				
	for( se.obmevo.corbit.common.portfolio.PortfolioCatalogModel data : getComboCatalog().getItems())
		{
		if (data.getID().equals(strID))
			{
			cat		= data;
			
			getComboCatalog().setValue( data);
			getRadioCatalogList().setSelected( true);
						
			// The combo's value listener has normally already made this catalog current; the check
			// avoids moving the listener and refreshing twice.
			if (getCatalog() == null || !getCatalog().getID().equals(data.getID()))
				catalogSet(cat);
			
			break;
			}
		}
	
	// The selected toggle decides, via the toggle group listener, whether the combo or the text
	// field is enabled.
	getToggleGroupCatalog().selectToggle( cat != null ? getRadioCatalogList() : getRadioCatalogID());
	
	fieldDefUpdated();
	}

/**
 * Catalogs may arrive after an ID was typed or loaded; if the panel is in ID mode and a new
 * catalog carries that ID, it is switched into list mode. The work is deferred to the FX thread
 * and done silently, so the toggle listener does not rewrite the ID, and only the first match is
 * used.
 */
@Override
protected void catalogsAdded( List< ? extends PortfolioCatalogModel> lstData)
	{
	if (getRadioCatalogID().isSelected())
		{
		for (PortfolioCatalogModel data : lstData)
			{
			if ( data.getID().equals(catalogIDProperty().get()))
				{
				Platform.runLater( () ->
					{
					setSilent(true);
					// The value is set before the list radio is selected, so the combo listener
					// sees ID mode and makes the catalog current without touching the ID.
					getComboCatalog().setValue(data);
					getRadioCatalogList().setSelected(true);
					fieldDefUpdated();
					setSilent(false);
					});
				return;
				}
			}
		}
	}

/**
 * Moves the field-definition listener from the old catalog to the new one. If the new catalog has
 * no definitions yet, they are requested through the bridge later, and the listener refreshes the
 * term list when "fieldDefinitions" changes; otherwise the term list is refreshed at once. A null
 * catalog clears it.
 */
private void catalogSet( PortfolioCatalogModel cat)
	{
	if (getCatalog() != null)
		getCatalog().removePropertyChangeListener("fieldDefinitions", getListenerFieldDef());
	
	mcat			= cat;
	
	if (getCatalog() != null)
		{
		if (getCatalog() != null)
			getCatalog().addPropertyChangeListener("fieldDefinitions", getListenerFieldDef());
		if (getCatalog().fieldDefinitions().isEmpty())
			Platform.runLater( () -> getBridge().getFieldDefinitions(getCatalog()));
		else
			fieldDefUpdated();
		}
	else
		{
		fieldDefUpdated();
		}
	}


@Override
protected void catalogsRemoved( List< ? extends PortfolioCatalogModel> lstData)
	{
	}

/**
 * The ID property is reset first so catalogIDSet runs for the empty ID; the panel then ends in ID
 * mode with no term rows.
 */
protected void clearImpl()
	{
	catalogIDProperty().set("");
	getComboCatalog().getSelectionModel().clearSelection();
	getTextFieldCatalogID().clear();
	getTextFieldGalleryID().clear();
	getTextFieldAssetID().clear();

	getToggleGroupCatalog().selectToggle(getRadioCatalogID());
	getPaneTermList().getItems().clear();
	}

/**
 * catalogIDSet is called directly as well, because the property listener does nothing when the
 * value is unchanged or the panel is silent. Each term row gets item.createEditableCopy() rather
 * than the task's own term object.
 */
@Override
public void dataModelChanged( se.obmevo.corbit.common.portfolio.IPortfolioServerDataSource mod)
	{
	super.dataModelChanged( mod);
	
	se.obmevo.corbit.common.portfolio.PortfolioTaskGetAssetModel task	= new se.obmevo.corbit.common.portfolio.PortfolioTaskGetAssetModel();
	
	task.setXML(mod.getPortfolioTaskSetup());
	
	catalogIDProperty().set( task.getCatalogID());
	catalogIDSet(catalogIDProperty().get());
	
	getTextFieldGalleryID().setText( task.getGalleryID());
	
	getTextFieldAssetID().setText( task.getAssetID());
	
	se.obmevo.corbit.client.portfolio.PortfolioAssetTermRow row	= null;
	getPaneTermList().getItems().clear();
	for (se.obmevo.corbit.common.portfolio.PortfolioAssetTermModel item : task.assetTerms())
		{
		row = new se.obmevo.corbit.client.portfolio.PortfolioAssetTermRow( getPaneTermList());
		row.setAssetTerm((se.obmevo.corbit.common.portfolio.PortfolioAssetTermModel) item.createEditableCopy());	
		getPaneTermList().getItems().add(row);
		}
	
	row			= null;
	task		= null;
	}

/**
 * The term list gets the current catalog's ID and definitions, or null and an empty definition
 * list when no catalog is current.
 */
protected void fieldDefUpdated()
	{
	getPaneTermList().catalogIDProperty().set( getCatalog() == null ? null : getCatalog().getID());

	if (getCatalog() == null)
		getPaneTermList().fieldDefinitions().clear();
	else
		getPaneTermList().fieldDefinitions().setAll( getCatalog().fieldDefinitions());
	}

protected se.obmevo.corbit.common.portfolio.PortfolioCatalogModel getCatalog()
	{
	return mcat;
	}

/**
 * The combo shares the catalogs() list. Its value listener makes the chosen catalog current; in
 * list mode it also writes the catalog ID, or falls back to ID mode when the value is cleared. The
 * last call matches mcat to the initial value.
 */
private PortfolioCatalogComboBox getComboCatalog()
	{
	if (mcmbCatalog == null)
		{
		mcmbCatalog			= new PortfolioCatalogComboBox();
		mcmbCatalog.setItems( catalogs());
		mcmbCatalog.valueProperty().addListener((obsVal, oldVal, newVal) ->
			{
				catalogSet(newVal);

				if (getRadioCatalogList().isSelected())
					{
					if (newVal == null)
						getToggleGroupCatalog().selectToggle( getRadioCatalogID());
					else
						catalogIDProperty().set(newVal.getID());
					}
			});
		catalogSet(mcmbCatalog.getValue());
		}
	return mcmbCatalog;
	}


private Label getLabelAsset()
	{
	if (mlblAsset == null)
		{
		mlblAsset				= new Label( TextUtil.get("portfolioAsset"));
		}
	return mlblAsset;
	}


private Label getLabelCatalog()
	{
	if (mlblCatalog == null)
		mlblCatalog		= new Label(TextUtil.get("portfolioCatalog"));
	return mlblCatalog;
	}

private Label getLabelFilter()
	{
	if (mlblFilter == null)
		{
		mlblFilter		= new Label( TextUtil.get("filter"));
		mlblFilter.getStyleClass().add("title1");
		}
	return mlblFilter;
	}

private Label getLabelGallery()
	{
	if (mlblGallery == null)
		{
		mlblGallery				= new Label( TextUtil.get("portfolioGallery"));
		}
	return mlblGallery;
	}

private java.beans.PropertyChangeListener getListenerFieldDef()
	{
	if (mlistenerFieldDef == null)
		{
		mlistenerFieldDef		= (new java.beans.PropertyChangeListener()
			{
			@Override
			public void propertyChange(java.beans.PropertyChangeEvent evt)
				{
				fieldDefUpdated();
				}
			
			});
		}
	return mlistenerFieldDef;
	}

/**
 * Lays out the list radio and combo, then the ID radio, set 34 pixels further right, and the ID
 * text field, which takes the spare width.
 */
private HBox getPaneCatalog()
	{
	if (mpnlCatalog == null)
		{
		mpnlCatalog			= new HBox();
		mpnlCatalog.setSpacing( 8);
		mpnlCatalog.setAlignment( Pos.CENTER_LEFT);
		mpnlCatalog.setMaxWidth( Double.MAX_VALUE);
		
		mpnlCatalog.getChildren().add( getRadioCatalogList());
		mpnlCatalog.getChildren().add( getComboCatalog());
		mpnlCatalog.getChildren().add( getRadioCatalogID());
		javafx.scene.layout.HBox.setMargin(getRadioCatalogID() , new Insets( 0, 0, 0, 34));
		
		mpnlCatalog.getChildren().add( getTextFieldCatalogID());
		javafx.scene.layout.HBox.setHgrow( getTextFieldCatalogID(), Priority.ALWAYS);
		}
	return mpnlCatalog;
	}

/**
 * The row factory ties each new row to this list, and any change to a row's terms marks the pane
 * changed via latestChangeTime.
 */
private PortfolioAssetTermRowList getPaneTermList()
	{
	if (mpnlTermList == null)
		{
		mpnlTermList = new PortfolioAssetTermRowList( this,
			(lst) ->
				{
				return new se.obmevo.corbit.client.portfolio.PortfolioAssetTermRow( mpnlTermList);
				});
		mpnlTermList.latestChangeTimeProperty().addListener( getInvalidationListener());
		}

	return mpnlTermList;
	}

/**
 * Each radio button joins the catalog toggle group when created, so selecting one deselects the
 * other.
 */
private RadioButton getRadioCatalogID()
	{
	if (mrbtnCatalogID == null)
		{
		mrbtnCatalogID		= new RadioButton();
		getToggleGroupCatalog().getToggles().add(mrbtnCatalogID);
		}
	return mrbtnCatalogID;
	}

private RadioButton getRadioCatalogList()
	{
	if (mrbtnCatalogList == null)
		{
		mrbtnCatalogList	= new RadioButton();
		getToggleGroupCatalog().getToggles().add(mrbtnCatalogList);
		}
	return mrbtnCatalogList;
	}

/**
 * Gallery and asset text changes only invalidate the pane; unlike the catalog ID they drive no
 * other control.
 */
private MacroTextField getTextFieldAssetID()
	{
	if (mtfAssetID == null)
		{
		mtfAssetID		= new MacroTextField( CorbitClientUtil.getMacroListFull());
		mtfAssetID.textProperty().addListener( getInvalidationListener());
		
		Label lblID						= new Label( TextUtil.get("id"));
		lblID.getStyleClass().add("label-unit");
		mtfAssetID.setLeft(lblID);
		}
	return mtfAssetID;
	}

/**
 * In ID mode, typing writes straight into catalogIDProperty unless the panel is silent, which then
 * resolves the catalog.
 */
private MacroTextField getTextFieldCatalogID()
	{
	if (mtfCatalogID == null)
		{
		mtfCatalogID		= new MacroTextField( CorbitClientUtil.getMacroListFull());
		mtfCatalogID.textProperty().addListener(
			(obsVal, oldVal, newVal) ->
				{
				if (!isSilent())
					{
					catalogIDProperty().set(newVal);
					}
				});
		mtfCatalogID.setMaxWidth( Double.MAX_VALUE);
		
		Label lblID						= new Label( TextUtil.get("id"));
		lblID.getStyleClass().add("label-unit");
		mtfCatalogID.setLeft( lblID);
		}
	return mtfCatalogID;
	}

private MacroTextField getTextFieldGalleryID()
	{
	if (mtfGalleryID == null)
		{
		mtfGalleryID		= new MacroTextField( CorbitClientUtil.getMacroListFull());
		mtfGalleryID.textProperty().addListener( getInvalidationListener());
		
		Label lblID						= new Label( TextUtil.get("id"));
		lblID.getStyleClass().add("label-unit");
		mtfGalleryID.setLeft(lblID);
		}
	return mtfGalleryID;
	}

private ToggleGroup getToggleGroupCatalog()
	{
	if (mgroupCatalog == null)
		{
		mgroupCatalog		= new ToggleGroup();
		mgroupCatalog.selectedToggleProperty().addListener(
			(obsVal, oldVal, newVal) ->
				{
				getComboCatalog().setDisable(!getRadioCatalogList().equals(newVal));
				getTextFieldCatalogID().setDisable(!getRadioCatalogID().equals(newVal));
				// Switching to list mode takes the catalog ID from the combo's current value.
				if (!isSilent() && getRadioCatalogList().equals(newVal) && getComboCatalog().getValue() != null)
					catalogIDProperty().set(getComboCatalog().getValue().getID());
				});
		}
	return mgroupCatalog;
	}

/**
 * Fills rows 0 to 4: catalog, a filter title spanning both columns, gallery, asset, and the term
 * list spanning both columns; subclasses start at row 5.
 */
@Override
protected void updateContent( GridPane pnl)
	{
	int iRow			= 0;
	
	pnl.add( getLabelCatalog(), 0, iRow, 1, 1);
	pnl.add( getPaneCatalog(), 1, iRow++, 1, 1);
	javafx.scene.layout.GridPane.setFillWidth( getPaneCatalog(), true);
	javafx.scene.layout.GridPane.setHgrow( getPaneCatalog(), javafx.scene.layout.Priority.ALWAYS);
	
	pnl.add(getLabelFilter(), 0, iRow++, 2, 1);
	
	pnl.add(getLabelGallery(), 0, iRow, 1, 1);
	pnl.add(getTextFieldGalleryID(), 1, iRow++, 1, 1);
	javafx.scene.layout.GridPane.setFillWidth( getTextFieldGalleryID(), true);
	javafx.scene.layout.GridPane.setHgrow( getTextFieldGalleryID(), javafx.scene.layout.Priority.ALWAYS);
	
	pnl.add( getLabelAsset(), 0, iRow, 1, 1);
	pnl.add( getTextFieldAssetID(), 1, iRow++, 1, 1);
	javafx.scene.layout.GridPane.setFillWidth( getTextFieldAssetID(), true);
	javafx.scene.layout.GridPane.setHgrow( getTextFieldAssetID(), javafx.scene.layout.Priority.ALWAYS);
	
	pnl.add( getPaneTermList(), 0, iRow++, 2, 1);
	javafx.scene.layout.GridPane.setFillWidth( getPaneTermList(), true);
	javafx.scene.layout.GridPane.setHgrow( getPaneTermList(), javafx.scene.layout.Priority.ALWAYS);
	
	updateContentImpl( pnl, iRow);
	}

protected abstract void updateContentImpl( javafx.scene.layout.GridPane pnl, int iRowAt);

/**
 * The catalog ID comes from catalogIDProperty, which list mode keeps equal to the combo's catalog
 * ID. Terms are stored under "assetTermList" in row order.
 */
protected void updateTask(se.obmevo.corbit.common.portfolio.PortfolioTaskAssetGeneralModel task)
	{
	task.setCatalogID(catalogIDProperty().get());
	task.setGalleryID( getTextFieldGalleryID().getText());
	task.setAssetID( getTextFieldAssetID().getText());
	
	List<se.obmevo.corbit.common.portfolio.PortfolioAssetTermModel> lst		= new java.util.ArrayList<se.obmevo.corbit.common.portfolio.PortfolioAssetTermModel>();
	
	for (se.obmevo.corbit.client.portfolio.PortfolioAssetTermRow row : getPaneTermList().getItems())
		lst.add(row.getAssetTerm());
	
	task.setList("assetTermList", lst);
	}

}
