/*
 * Edits an hourly schedule as a single repeat interval in hours. dataModelChanged shows the
 * model's interval only for an HOURLY model and 1 otherwise. updateToDataModel parses the field
 * back into the model, and checkCanSave requires a positive integer.
 */
package se.obmevo.corbit.client.schedule;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

import se.obmevo.corbit.common.ScheduleModel;
import se.obmevo.corbit.common.ScheduleTask;
import se.obmevo.fx.ASetupPane;
import se.obmevo.util.TextUtil;

public class ScheduleIntervalHourSetupPane 
extends ASetupPane<ScheduleModel> {

	private HBox			mpnlSetup;
	private TextField		mtfValue;
	private Label			mlblUnit;

	
	public ScheduleIntervalHourSetupPane() {
		super();
		
		setAlignment( Pos.BASELINE_LEFT );
		
		getChildren().add( getPaneSetup() );
	}

	protected void clearImpl() {
		getTextFieldValue().setText( "1" );
	}

	@Override
	public boolean checkCanSave() {
		try {
			// Non-numeric text and values of 0 or below both give false, while "2" gives true.
			return ( Integer.parseInt( getTextFieldValue().getText() ) > 0 );
		} catch ( Exception e ) {
			
		}
		
		return false;
	}

	@Override
	protected void dataModelChanged( ScheduleModel model ) {
		getTextFieldValue().setText( ( model == null ) || ( model.getScheduleTask() != ScheduleTask.HOURLY ) ? 
				"1" : 
					model.getInterval() + "" );
	}

	protected Label getLabelUnit() {
		if( mlblUnit == null ) {
			mlblUnit = new Label( TextUtil.get( "hour_s" ) );
		}
		
		return mlblUnit;
	}

	protected HBox getPaneSetup() {
		if( mpnlSetup == null ) {
			mpnlSetup = new HBox();
			mpnlSetup.setSpacing( 8 );
			
			mpnlSetup.setAlignment( Pos.BASELINE_LEFT );
			
			mpnlSetup.getStyleClass().addAll( "schedule-setup-hour" );
			
			// The field sits before its unit label with 8 pixels between them, aligned on the text
			// baseline.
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
			int	iInterval = 1;
			
			try {
				// Non-numeric text leaves the interval at 1, and a parsable zero or negative value
				// is written as it is.
				iInterval = Integer.parseInt( getTextFieldValue().getText() );
			} catch ( Exception e ) {

			}
			
			mod.setInterval( iInterval );
		}
	}
	
}
