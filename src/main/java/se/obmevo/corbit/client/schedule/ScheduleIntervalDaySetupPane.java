/*
 * Edits a daily schedule: a repeat interval in days and a start time of day. dataModelChanged
 * loads both only from a DAILY model and falls back to 1 day at 12:00 otherwise. updateToDataModel
 * writes them into the given model, and checkCanSave accepts only a positive whole-number
 * interval.
 */
package se.obmevo.corbit.client.schedule;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

import se.obmevo.corbit.common.ScheduleModel;
import se.obmevo.corbit.common.ScheduleTask;
import se.obmevo.fx.ASetupPane;
import se.obmevo.fx.TimeTextField;
import se.obmevo.util.TextUtil;

public class ScheduleIntervalDaySetupPane 
extends ASetupPane<ScheduleModel> {

	private HBox			mpnlSetup;
	private TextField		mtfValue;
	private Label			mlblUnit;
	private Label			mlblAt;
	private TimeTextField	mtfTime;

	
	public ScheduleIntervalDaySetupPane() {
		super();
		
		setAlignment( Pos.BASELINE_LEFT );
		
		getChildren().add( getPaneSetup() );
		
		// Starts the pane with no data model, so it opens in the null-model state.
		setDataModel( null );
	}

	protected void clearImpl() {
		// These are the same defaults dataModelChanged uses for a null or non-daily model.
		getTextFieldValue().setText( "1" );
		getTextFieldTime().setText( "12:00" );
	}

	@Override
	public boolean checkCanSave() {
		try {
			// Unparsable text throws and ends in false, as do zero and negative numbers: "3" gives
			// true, while "0" and "abc" give false.
			return ( Integer.parseInt( getTextFieldValue().getText() ) > 0 );
		} catch ( Exception e ) {
			
		}
		
		return false;
	}

	@Override
	protected void dataModelChanged( ScheduleModel model ) {
		getTextFieldValue().setText( ( model == null ) || ( model.getScheduleTask() != ScheduleTask.DAILY ) ? 
				"1" : 
					model.getInterval() + "" );
		// Hour and minute are joined without zero padding, so hour 9 and minute 5 give "9:5".
		getTextFieldTime().setText( ( model == null ) || ( model.getScheduleTask() != ScheduleTask.DAILY ) ? 
				"12:00" : 
					model.getStartTimeHour() + ":" + model.getStartTimeMin() );
	}

	protected Label getLabelAt() {
		if( mlblAt == null ) {
			mlblAt = new Label( TextUtil.get( "at" ) );
		}
		
		return mlblAt;
	}

	protected Label getLabelUnit() {
		if( mlblUnit == null ) {
			mlblUnit = new Label( TextUtil.get( "day_s" ) );
		}
		
		return mlblUnit;
	}

	protected HBox getPaneSetup() {
		if( mpnlSetup == null ) {
			mpnlSetup = new HBox();
			mpnlSetup.setSpacing( 8 );
			
			mpnlSetup.setAlignment( Pos.BASELINE_LEFT );
			
			mpnlSetup.getStyleClass().addAll( "schedule-setup-day" );
			
			mpnlSetup.getChildren().addAll( getTextFieldValue(), getLabelUnit() );
			mpnlSetup.getChildren().addAll( getLabelAt(), getTextFieldTime() );
			
			// A 21-pixel left margin sets the "at" label and the time apart from the interval and
			// its unit.
			HBox.setMargin( getLabelAt(), new Insets( 0, 0, 0, 21 ) );
		}
		
		return mpnlSetup;
	}

	protected TimeTextField getTextFieldTime() {
		if( mtfTime == null ) {
			mtfTime = new TimeTextField( "12:00", false );
			mtfTime.textProperty().addListener( getInvalidationListener() );
		}
		
		return mtfTime;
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
				// Text that does not parse keeps the interval at 1, and a parsable zero or
				// negative value is written as it is.
				iInterval = Integer.parseInt( getTextFieldValue().getText() );
			} catch ( Exception e ) {

			}
			
			mod.setInterval( iInterval );
			mod.setStartTime( getTextFieldTime().getHours(), getTextFieldTime().getMinutes() );
		}
	}
	
}
