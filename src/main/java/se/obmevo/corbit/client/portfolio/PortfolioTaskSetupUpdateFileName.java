/*
 * Edits the setup of a portfolio task that changes a file name, held in one macro-aware text
 * field. dataModelChanged reads the name out of the data source's task-setup XML.
 * updateToDataModel writes the base fields plus the field's text back as XML.
 */
package se.obmevo.corbit.client.portfolio;

import java.io.IOException;

import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.common.portfolio.IPortfolioServerDataSource;
import se.obmevo.corbit.common.portfolio.PortfolioTaskUpdateFileNameModel;
import se.obmevo.fx.control.MacroTextField;
import se.obmevo.util.TextUtil;

public class PortfolioTaskSetupUpdateFileName 
extends APortfolioTaskSetupAsset {

	private Label			mlblFileName;
	private MacroTextField	mtfFileName;

	@Override
	protected void clearImpl() {
		super.clearImpl();
		// Clears the name field after the base class has cleared its own controls.
		getTextFieldFileName().clear();
	}

	@Override
	public void dataModelChanged( IPortfolioServerDataSource mod ) {
		super.dataModelChanged( mod );

		PortfolioTaskUpdateFileNameModel task = new PortfolioTaskUpdateFileNameModel();
		task.setXML( mod.getPortfolioTaskSetup() );
		
		getTextFieldFileName().setText( task.getFileName() );
		
		task = null;
	}

	private Label getLabelFileName() {
		if( mlblFileName == null ) {
			mlblFileName = new Label( TextUtil.get( "fileNameChange" ) );
		}
		
		return mlblFileName;
	}
	
	private MacroTextField getTextFieldFileName() {
		if( mtfFileName == null ) {
			// The field is offered the full macro list from CorbitClientUtil, and each text change
			// notifies the base invalidation listener.
			mtfFileName = new MacroTextField( CorbitClientUtil.getMacroListFull() );

			mtfFileName.textProperty().addListener( getInvalidationListener() );
		}
		
		return mtfFileName;
	}

	
	@Override
	protected void updateContentImpl( GridPane pnl, int iRow ) {
		
		// The label and the field share one grid row, with the label in column 0 and the field in
		// column 1, stretched to fill the width.
		pnl.add( getLabelFileName(), 0, iRow, 1, 1 );
		pnl.add( getTextFieldFileName(), 1, iRow++, 1, 1 );
		
		GridPane.setFillWidth( getTextFieldFileName(), true );
		GridPane.setHgrow( getTextFieldFileName(), Priority.ALWAYS );
	}

	@Override
	public void updateToDataModel( IPortfolioServerDataSource mod ) {
		PortfolioTaskUpdateFileNameModel task = new PortfolioTaskUpdateFileNameModel();
		
		updateTask( task );
		
		task.setFileName( getTextFieldFileName().getText() );

		try {
			// An IOException from serializing or storing is printed and otherwise ignored, and the
			// method returns normally.
			mod.setPortfolioTaskSetup( task.toXML() );
		} catch ( IOException e ) {
			e.printStackTrace();
		}

		task = null;
	}

}
