/*
 * Lists schedule parts as dynamic rows, and its factory gives each new row a fresh
 * SchedulePartModel. A row that the user adds by hand is opened for editing straight away.
 */
package se.obmevo.corbit.client.schedule;

import javafx.application.Platform;

import se.obmevo.corbit.common.SchedulePartModel;
import se.obmevo.fx.DynamicRowList;

public class SchedulePartDynamicRowList 
extends DynamicRowList<SchedulePartRow> {

	private boolean	mfInited;
	
	public SchedulePartDynamicRowList() {
		super( (list) -> {
			SchedulePartRow row = new SchedulePartRow( list );

			SchedulePartModel mod = new SchedulePartModel();
			
			row.setSchedulePart( mod );
			
			return row;
		} );
		
		getStyleClass().add( "schedule-part-list" );
	}

	@Override
	public SchedulePartRow insertRow( int iIndex, boolean fManualAdd ) {
		
		SchedulePartRow	row = super.insertRow( iIndex, fManualAdd );
		
		if( fManualAdd ) {
			// runLater defers the edit until the current event has finished, by which time the
			// base class has already inserted the row.
			Platform.runLater( () -> row.startEditSchedulePart( true ) );
		}
		
		return row;
	}

	public boolean isInited() {
		return mfInited;
	}

	public void setInited( boolean f ) {
		this.mfInited = f;
	}
	
}
