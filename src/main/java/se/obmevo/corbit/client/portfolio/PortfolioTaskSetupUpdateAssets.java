/*
 * Edits the setup of a portfolio task that applies a list of asset changes, with a switch for
 * embedding in the original. dataModelChanged parses the data source's task-setup XML into a
 * PortfolioTaskUpdateAssetModel, then fills the switch and builds one row per change.
 * updateToDataModel goes the other way: it builds a fresh model from the base fields, the switch
 * and the rows, and writes its XML back. fieldDefUpdated keeps the row list in step with the
 * current catalog. Controls are built lazily by their getters and report edits through the base
 * class's invalidation listener.
 */
package se.obmevo.corbit.client.portfolio;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.HPos;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import se.obmevo.corbit.common.portfolio.IPortfolioServerDataSource;
import se.obmevo.corbit.common.portfolio.PortfolioAssetChangeActionModel;
import se.obmevo.corbit.common.portfolio.PortfolioTaskUpdateAssetModel;
import se.obmevo.fx.BToggleSwitch;
import se.obmevo.util.TextUtil;

public class PortfolioTaskSetupUpdateAssets 
extends APortfolioTaskSetupAsset {

	private BToggleSwitch						mchbEmbedOriginal;
	private	Label							mlblChanges;
	private PortfolioAssetChangeRowList			mpnlChangeList;
	
	@Override
	protected void clearImpl() {
		super.clearImpl();
		// Rows hold state of their own, so clearing only the base controls would leave the
		// previous task's changes on screen.
		getPaneChangeList().getItems().clear();
	}

	@Override
	public void dataModelChanged( IPortfolioServerDataSource mod ) {
		super.dataModelChanged( mod );
		
		PortfolioTaskUpdateAssetModel	task = new PortfolioTaskUpdateAssetModel();
		PortfolioAssetChangeRow			rowC = null;
		task.setXML( mod.getPortfolioTaskSetup() );
		
		getToggleEmbedOriginal().setSelected( task.isEmbedOriginal() );
		
		getPaneChangeList().getItems().clear();
		
		// Rows are rebuilt from scratch after the clear above, one per change in model order, and
		// an empty change list leaves the list empty.
		for( PortfolioAssetChangeActionModel item : task.assetChanges() ) {
			rowC = new PortfolioAssetChangeRow( getPaneChangeList() );
			// Each row gets the result of createEditableCopy, not the parsed item itself.
			rowC.setChange( (PortfolioAssetChangeActionModel)item.createEditableCopy() );
			
			getPaneChangeList().getItems().add( rowC );
		}
		
		rowC = null;
		task = null;
	}

	@Override
	protected void fieldDefUpdated() {
		super.fieldDefUpdated();
		
		// A null catalog gives a null catalog ID and empty field definitions. Otherwise the list
		// gets the catalog's ID and a full replacement of its definitions.
		getPaneChangeList().catalogIDProperty().set( getCatalog() == null ? null : getCatalog().getID() );
		
		if( getCatalog() == null ) {
			getPaneChangeList().fieldDefinitions().clear();
		} else {
			getPaneChangeList().fieldDefinitions().setAll( getCatalog().fieldDefinitions() );			
		}
	}

	private Label getLabelChanges() {
		if( mlblChanges == null ) {
			mlblChanges = new Label( TextUtil.get( "changes" ) );
			mlblChanges.getStyleClass().add( "title1" );
		}
		
		return mlblChanges;
	}

	private PortfolioAssetChangeRowList getPaneChangeList() {
		if( mpnlChangeList == null ) {
			// The factory lambda reads mpnlChangeList when it is called, not now, so the rows it
			// makes are bound to the list assigned here.
			mpnlChangeList = new PortfolioAssetChangeRowList( this, (list) 
					-> new PortfolioAssetChangeRow( mpnlChangeList ) );
			mpnlChangeList.setMaxSize( Double.MAX_VALUE, Double.MAX_VALUE );
			
			// Edits inside rows surface through the list's latest change time, so they invalidate
			// the setup just as the switch does.
			mpnlChangeList.latestChangeTimeProperty().addListener( getInvalidationListener() );
		}
		
		return mpnlChangeList;
	}

	public BToggleSwitch getToggleEmbedOriginal() {
		if( mchbEmbedOriginal == null ) {
			mchbEmbedOriginal = new BToggleSwitch();
			mchbEmbedOriginal.setText( TextUtil.get( "embedInOriginal" ) );
			mchbEmbedOriginal.selectedProperty().addListener( getInvalidationListener() );
			
			GridPane.setFillWidth( mchbEmbedOriginal, false );
			GridPane.setHalignment( mchbEmbedOriginal, HPos.LEFT );
		}
		
		return mchbEmbedOriginal;
	}
	
	@Override
	protected void updateContentImpl(GridPane pnl, int iRow) {
		// Each control spans both columns on its own grid row, starting at iRow. The row counter
		// is local, so the rows used here are not reported back to the caller.
		pnl.add( getToggleEmbedOriginal(), 0, iRow++, 2, 1 );
		pnl.add( getLabelChanges(), 0, iRow++, 2, 1 );
		pnl.add( getPaneChangeList(), 0, iRow++, 2, 1 );
		GridPane.setFillWidth( getPaneChangeList(), true );
		GridPane.setHgrow( getPaneChangeList(), Priority.ALWAYS );
		GridPane.setFillHeight( getPaneChangeList(), true );
		GridPane.setVgrow( getPaneChangeList(), Priority.ALWAYS );
	}

	@Override
	public void updateToDataModel( IPortfolioServerDataSource mod ) {
		PortfolioTaskUpdateAssetModel	task = new PortfolioTaskUpdateAssetModel();
		
		// updateTask fills the fields the base class owns before the switch and the change list
		// are added.
		updateTask( task );
		
		task.setEmbedOriginal( getToggleEmbedOriginal().isSelected() );
		
		List<PortfolioAssetChangeActionModel>	lst = new ArrayList<>();
		
		for( PortfolioAssetChangeRow row : getPaneChangeList().getItems() ) {
			
			lst.add( row.getChange() );
		}
		
		task.setList( "assetChangeList", lst );
		
		try {
			// If toXML or setPortfolioTaskSetup throws IOException, the stack trace is printed and
			// the method returns normally.
			mod.setPortfolioTaskSetup( task.toXML() );
		} catch ( IOException e ) {
			e.printStackTrace();
		}

		task = null;
	}

}
