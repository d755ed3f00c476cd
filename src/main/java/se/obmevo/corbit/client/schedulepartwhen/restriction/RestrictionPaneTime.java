/*
 * Edits a time-of-day restriction, either a from/to span or a single exact time, and stores it as
 * an hourOfDay XML element on a restriction model. One toggle switch picks the mode. When it is
 * on, the to label and to field are hidden and the from label goes blank, so only the from field
 * is used. saveRestrictionModel writes either exact or from and to, and setRestrictionModelImpl
 * sets the toggle from whether exact exists before filling both fields. The toggle and both text
 * fields notify the base class invalidation listener.
 */
package se.obmevo.corbit.client.schedulepartwhen.restriction;

import java.io.IOException;
import java.util.Calendar;

import javafx.beans.binding.Bindings;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;

import se.obmevo.corbit.common.SchedulePartWhenRestrictionModel;
import se.obmevo.fx.BToggleSwitch;
import se.obmevo.fx.TimeTextField;
import se.obmevo.util.CommonUtil;
import se.obmevo.util.StringUtil;
import se.obmevo.util.TextUtil;

public class RestrictionPaneTime extends SchedulePartWhenRestrictionSetup {

	private BToggleSwitch   mtoggleSpecificTime;
	private Label           mlblFrom;
	private TimeTextField   mtfFrom;
	private Label           mlblTo;
	private TimeTextField   mtfTo;

	protected void clearImpl() {
		// Resets the span to the current hour and the hour after, by the same rule as the field
		// defaults; Calendar.add rolls past midnight into the next day rather than failing.
		final Calendar cal = Calendar.getInstance();
		getFromTime().setText( CommonUtil.getTime( cal.getTime(), "HH:00" ) );
		cal.add( Calendar.HOUR_OF_DAY, 1 );
		getToTime().setText( CommonUtil.getTime( cal.getTime(), "HH:00" ) );
	}

	private TimeTextField getFromTime() {
		if ( this.mtfFrom == null ) {
			final Calendar cal = Calendar.getInstance();
			this.mtfFrom = new TimeTextField( CommonUtil.getTime( cal.getTime(), "HH:00" ), false );
			this.mtfFrom.textProperty().addListener( getInvalidationListener() );
		}
		return this.mtfFrom;
	}

	@Override
	public String getHumanName() {
		return TextUtil.get( "scheduleRestrictionHourOfDay" );
	}

	protected Label getLabelFrom() {
		if ( this.mlblFrom == null ) {
			this.mlblFrom = new Label( TextUtil.get( "timeFrom" ) );
			// The binding replaces the constructor text at once and follows the toggle; because
			// text is bound, calling setText on this label would throw.
			this.mlblFrom.textProperty().bind( Bindings.createStringBinding( () -> {
				return getToggleSpecificTime().isSelected() ? "" : TextUtil.get( "timeFrom" );
			} , getToggleSpecificTime().selectedProperty() ) );
		}
		return this.mlblFrom;
	}

	protected Label getLabelTo() {
		if ( this.mlblTo == null ) {
			this.mlblTo = new Label( TextUtil.get( "timeTo" ).toLowerCase() );
			// Only visibility is bound, so hidden nodes keep their grid cells and the layout does
			// not shift when the toggle changes.
			this.mlblTo.visibleProperty().bind( getToggleSpecificTime().selectedProperty().not() );
		}
		return this.mlblTo;
	}

	@Override
	public String getRestrictionID() {
		return "hourOfDay";
	}

	private BToggleSwitch getToggleSpecificTime() {
		if ( this.mtoggleSpecificTime == null ) {
			this.mtoggleSpecificTime = new BToggleSwitch();
			this.mtoggleSpecificTime.setText( TextUtil.get( "atSpecificTime" ) );
			this.mtoggleSpecificTime.selectedProperty().addListener( getInvalidationListener() );
		}
		return this.mtoggleSpecificTime;
	}

	private TimeTextField getToTime() {
		if ( this.mtfTo == null ) {
			final Calendar cal = Calendar.getInstance();
			cal.add( Calendar.HOUR_OF_DAY, 1 );
			this.mtfTo = new TimeTextField( CommonUtil.getTime( cal.getTime(), "HH:00" ), false );
			this.mtfTo.textProperty().addListener( getInvalidationListener() );
			this.mtfTo.visibleProperty().bind( getToggleSpecificTime().selectedProperty().not() );
		}
		return this.mtfTo;
	}

	@Override
	protected void initUI() {
		getGridContent().add( getToggleSpecificTime(), 0, 0 );
		getGridContent().add( getLabelFrom(), 1, 0 );
		getGridContent().add( getFromTime(), 2, 0 );
		GridPane.setHgrow( getFromTime(), Priority.NEVER );
		getGridContent().add( getLabelTo(), 3, 0 );
		getGridContent().add( getToTime(), 4, 0 );
		GridPane.setHgrow( getToTime(), Priority.NEVER );
		getChildren().add( getGridContent() );
	}

	@Override
	public void saveRestrictionModel( SchedulePartWhenRestrictionModel mod ) throws IOException {
		Document doc = StringUtil.getEmptyDocument( "hourOfDay" );
		if ( getToggleSpecificTime().isSelected() ) {
			// In exact mode only the from field is saved, and the to field's text is dropped.
			doc.getDocumentElement().setAttribute( "exact", getFromTime().getText() );
		}
		else {
			doc.getDocumentElement().setAttribute( "from", getFromTime().getText() );
			doc.getDocumentElement().setAttribute( "to", getToTime().getText() );
		}
		mod.setValue( doc.getDocumentElement() );
		doc = null;
	}

	@Override
	protected void setRestrictionModelImpl( SchedulePartWhenRestrictionModel mod ) throws XPathExpressionException, IllegalArgumentException, IOException {
		// The toggle is set first; this and each setText below fire the invalidation listener.
		getToggleSpecificTime().setSelected( mod.getValue().hasAttribute( "exact" ) );
		if ( mod.getValue().hasAttribute( "exact" ) ) {
			getFromTime().setText( mod.getValue().getAttribute( "exact" ) );
			// Copying exact into the to field as well means that turning the toggle off afterwards
			// shows a span of zero length, not an old end time.
			getToTime().setText( mod.getValue().getAttribute( "exact" ) );
		}
		else {
			// If from or to is missing, DOM getAttribute gives an empty string and the field is
			// cleared.
			getFromTime().setText( mod.getValue().getAttribute( "from" ) );
			getToTime().setText( mod.getValue().getAttribute( "to" ) );
		}
	}

}
