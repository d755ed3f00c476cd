/*
 * Edits a schedule interval in seconds, defaulting to 10. dataModelChanged shows the interval of
 * any non-null model without checking its schedule task. updateToDataModel parses the field back
 * into the model, and checkCanSave requires a positive integer.
 */
package se.obmevo.corbit.client.schedule;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

import se.obmevo.corbit.common.ScheduleModel;
import se.obmevo.fx.ASetupPane;
import se.obmevo.util.TextUtil;

public class ScheduleIntervalSecondSetupPane 
extends ASetupPane<ScheduleModel> {

	private HBox			mpnlSetup;
	private TextField		mtfValue;
	private Label			mlblUnit;

	
	public ScheduleIntervalSecondSetupPane() {
		super();
		
		setAlignment( Pos.BASELINE_LEFT );
		
		getChildren().add( getPaneSetup() );
	}

	protected void clearImpl() {
		// Clearing resets the field to 10 seconds, the same default used for a null model and for
		// unparsable text on save.
		getTextFieldValue().setText( "10" );
	}

	@Override
	public boolean checkCanSave() {
		try {
			// "15" passes, while "0", "-5" and empty text fail.
			return ( Integer.parseInt( getTextFieldValue().getText() ) > 0 );
		} catch ( Exception e ) {
			
		}
		
		return false;
	}

	@Override
	protected void dataModelChanged( ScheduleModel model ) {
		getTextFieldValue().setText( ( model == null ) ? 
				"10" : 
					model.getInterval() + "" );
	}

	protected Label getLabelUnit() {
		if( mlblUnit == null ) {
			mlblUnit = new Label( TextUtil.get( "second_s" ) );
		}
		
		return mlblUnit;
	}

	protected HBox getPaneSetup() {
		if( mpnlSetup == null ) {
			mpnlSetup = new HBox();
			mpnlSetup.setSpacing( 8 );
			
			mpnlSetup.setAlignment( Pos.BASELINE_LEFT );
			
			mpnlSetup.getStyleClass().addAll( "schedule-setup-second" );
			
			mpnlSetup.getChildren().addAll( getTextFieldValue(), getLabelUnit() );
		}
		
		return mpnlSetup;
	}

	protected TextField getTextFieldValue() {
		if( mtfValue == null ) {
			mtfValue = new TextField();
			mtfValue.textProperty().addListener( getInvalidationListener() );
		}

		return mtfValue;
	}
	
	

	@Override
	public void saveToBackend( ScheduleModel mod ) {

	}

	@Override
	protected void updateToDataModel( ScheduleModel mod ) {
		if( mod != null ) {
			int	iInterval = 10;
			
			try {
				// On a parse failure the interval stays at 10, and any parsable number, zero
				// included, is written as it is.
				iInterval = Integer.parseInt( getTextFieldValue().getText() );
			} catch ( Exception e ) {

			}
			
			mod.setInterval( iInterval );
		}
	}
	
}
