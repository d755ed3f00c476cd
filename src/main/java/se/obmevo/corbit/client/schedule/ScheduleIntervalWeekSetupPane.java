/*
 * Edits a weekly schedule: an interval in weeks, a start time and seven day switches.
 * dataModelChanged fills the controls only from a WEEKLY model, and clearImpl sets the defaults.
 * updateToDataModel writes the interval, the time and a seven-entry day array into the model, and
 * checkCanSave requires a positive integer interval. The same index i names one day everywhere: in
 * the day switches, the day labels, the model's selected-day array and the grid column.
 */
package se.obmevo.corbit.client.schedule;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

import se.obmevo.corbit.common.ScheduleModel;
import se.obmevo.corbit.common.ScheduleTask;
import se.obmevo.fx.ASetupPane;
import se.obmevo.fx.BToggleSwitch;
import se.obmevo.fx.LFXUtil;
import se.obmevo.fx.TimeTextField;
import se.obmevo.util.TextUtil;

public class ScheduleIntervalWeekSetupPane 
extends ASetupPane<ScheduleModel> {

	private VBox				mpnlSetup;
	private TextField			mtfValue;
	private Label				mlblUnit;
	private Label				mlblAt;
	private	TimeTextField		mtfTime;
	private Label[]				mrglblDay;
	private	BToggleSwitch[]		mrgtoggleDay;

	
	public ScheduleIntervalWeekSetupPane() {
		super();
		
		setAlignment( Pos.BASELINE_LEFT );
		
		getChildren().add( getPaneSetup() );
	}

	protected void clearImpl() {
		getTextFieldValue().setText( "1" );
		getTextFieldTime().setText( "12:00" );

		int	iM = 7;
		
		for( int i = 0; i < iM; i++ ) {
			// Switches 0 to 5 are turned on and switch 6 is turned off.
			getToggleDay( i ).setSelected( i < 6 );
		}
	}

	@Override
	public boolean checkCanSave() {
		try {
			return ( Integer.parseInt( getTextFieldValue().getText() ) > 0 );
		} catch ( Exception e ) {
			
		}
		
		return false;
	}

	@Override
	protected void dataModelChanged( ScheduleModel model ) {
		// A null or non-weekly model changes nothing, so the controls keep whatever they showed
		// before.
		if( ( model != null ) && ( model.getScheduleTask() == ScheduleTask.WEEKLY ) ) {
			getTextFieldValue().setText( model.getInterval() + "" );
			// Hour and minute are each padded to two digits, so hour 9 and minute 5 give "09:05".
			getTextFieldTime().setText( ( ( model.getStartTimeHour() < 10 ) ? "0" : "" ) + model.getStartTimeHour() 
									+ ":" + ( ( model.getStartTimeMin() < 10 ) ? "0" : "" ) + model.getStartTimeMin() );
				
			int	iM = 7;
			
			for( int i = 0; i < iM; i++ ) {
				// getSelectedDays must have at least seven entries, or the loop throws
				// ArrayIndexOutOfBoundsException.
				getToggleDay( i ).setSelected( model.getSelectedDays()[i] );
			}
		}
	}

	protected Label getLabelAt() {
		if( mlblAt == null ) {
			mlblAt = new Label( TextUtil.get( "at" ) );
		}
		
		return mlblAt;
	}

	protected Label getLabelDay( int iIndex ) {
		if( mrglblDay == null ) {
			// The labels are made in the order 2 to 7 and then 1, so the label made for 1 sits at
			// index 6, in the last column under switch 6.
			mrglblDay = new Label[] {	LFXUtil.createDayLabel( 2 ),
										LFXUtil.createDayLabel( 3 ),
										LFXUtil.createDayLabel( 4 ),
										LFXUtil.createDayLabel( 5 ),
										LFXUtil.createDayLabel( 6 ),
										LFXUtil.createDayLabel( 7 ),
										LFXUtil.createDayLabel( 1 ) };
			
			for( int i = 0; i < mrglblDay.length; i++ ) {
				mrglblDay[i].setTextAlignment( TextAlignment.CENTER );
			}
		}
		
		// Any index outside 0 to 6 throws ArrayIndexOutOfBoundsException.
		return mrglblDay[iIndex];
	}

	protected Label getLabelUnit() {
		if( mlblUnit == null ) {
			mlblUnit = new Label( TextUtil.get( "week_s" ) );
		}
		
		return mlblUnit;
	}

	protected VBox getPaneSetup() {
		if( mpnlSetup == null ) {
			// The first row holds the interval, unit, "at" label and time field on a shared
			// baseline, with an extra 13-pixel gap before "at".
			HBox pnlR1 = new HBox();
			pnlR1.setSpacing( 8 );
			
			pnlR1.setAlignment( Pos.BASELINE_LEFT );
			
			pnlR1.getChildren().addAll( getTextFieldValue(), getLabelUnit() );
			pnlR1.getChildren().addAll( getLabelAt(), getTextFieldTime() );
			
			HBox.setMargin( getLabelAt(), new Insets( 0, 0, 0, 13 ) );

			// The second row is a seven-column grid with each day's switch above its label, both
			// centred in column i.
			GridPane pnlR2 = new GridPane();
			pnlR2.setHgap( 13 );
			pnlR2.setVgap( 8 );
			
			pnlR2.setAlignment( Pos.BASELINE_CENTER );
			
			int	iM = 7;
			
			for( int i = 0; i < iM; i++ ) {
				pnlR2.add( getToggleDay( i ), i, 0 );
				pnlR2.add( getLabelDay( i ), i, 1 );
				
				GridPane.setHalignment( getToggleDay( i ), HPos.CENTER );
				GridPane.setHalignment( getLabelDay( i ), HPos.CENTER );
			}
			
			mpnlSetup = new VBox();
			mpnlSetup.setSpacing( 21 );
			
			mpnlSetup.setAlignment( Pos.CENTER );
			
			mpnlSetup.getStyleClass().addAll( "schedule-setup-week" );
			
			mpnlSetup.getChildren().addAll( pnlR1, pnlR2 );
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
	
	protected BToggleSwitch getToggleDay( int iIndex ) {
		if( mrgtoggleDay == null ) {
			// All seven switches are created together on first access, whatever index was asked
			// for, and each one's change notifies the invalidation listener.
			mrgtoggleDay = new BToggleSwitch[] {	new BToggleSwitch(),
													new BToggleSwitch(),
													new BToggleSwitch(),
													new BToggleSwitch(),
													new BToggleSwitch(),
													new BToggleSwitch(),
													new BToggleSwitch() };
			
			int iM = mrgtoggleDay.length;
			
			for( int i = 0; i < iM; i++ ) {
				mrgtoggleDay[i].selectedProperty().addListener( getInvalidationListener() );
			}
		}
		
		return mrgtoggleDay[iIndex];
	}

	@Override
	public void saveToBackend( ScheduleModel mod ) {

	}

	@Override
	protected void updateToDataModel( ScheduleModel mod ) {
		if( mod != null ) {
			int	iInterval = 1;
			
			try {
				// Unparsable text keeps the interval at 1.
				iInterval = Integer.parseInt( getTextFieldValue().getText() );
			} catch ( Exception e ) {

			}
			
			mod.setInterval( iInterval );
			mod.setStartTime( getTextFieldTime().getHours(), getTextFieldTime().getMinutes() );
			
			boolean[]	rgf = new boolean[7];
			int			iM = 7;
			
			// rgf[i] mirrors switch i, so the array follows the column order on screen.
			for( int i = 0; i < iM; i++ ) {
				rgf[i] = getToggleDay( i ).isSelected();
			}
			
			mod.setSelectedDays( rgf );
		}
	}
	
}
