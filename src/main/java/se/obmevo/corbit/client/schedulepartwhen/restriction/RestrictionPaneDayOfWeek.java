/*
 * Shows seven weekday toggle switches in one row with day labels beneath, and stores their states
 * as a dayOfWeek XML element on a restriction model. Switches and labels are made lazily in the
 * same order, so list index i pairs a switch with its label. That index is also the attribute
 * suffix used both when saving and when loading.
 */
package se.obmevo.corbit.client.schedulepartwhen.restriction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.HPos;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;

import se.obmevo.corbit.common.SchedulePartWhenRestrictionModel;
import se.obmevo.fx.BToggleSwitch;
import se.obmevo.fx.LFXUtil;
import se.obmevo.util.StringUtil;
import se.obmevo.util.TextUtil;

public class RestrictionPaneDayOfWeek extends SchedulePartWhenRestrictionSetup {

	private List<BToggleSwitch>   mlstSwitch;
	private List<Label>           mlstDayLabel;

	protected void clearImpl() {
		for ( BToggleSwitch cmp : getDaySwitches() ) {
			cmp.setSelected( false );
		}
	}

	private BToggleSwitch createSwitch( int iDay ) {
		final BToggleSwitch toggle = new BToggleSwitch();
		toggle.getStyleClass().addAll( "weekday-toggle", "weekday-" + iDay );
		toggle.selectedProperty().addListener( getInvalidationListener() );
		return toggle;
	}

	private List<BToggleSwitch> getDaySwitches() {
		if ( this.mlstSwitch == null ) {
			this.mlstSwitch = new ArrayList<>();
			for ( int i = 1 ; i <= 7 ; i++ ) {
				// For i from 1 to 7, (i + 1) % 7 yields 2, 3, 4, 5, 6, 0, 1, so list index 0 gets
				// the weekday-2 style class and index 5 gets weekday-0; the labels use the same
				// sequence.
				this.mlstSwitch.add( createSwitch( ( i + 1 ) % 7 ) );
			}
		}
		return this.mlstSwitch;
	}

	private List<Label> getDayLabels() {
		if ( this.mlstDayLabel == null ) {
			this.mlstDayLabel = new ArrayList<>();
			for ( int i = 1 ; i <= 7 ; i++ ) {
				this.mlstDayLabel.add( LFXUtil.createDayLabel( ( i + 1 ) % 7 ) );
			}
		}
		return this.mlstDayLabel;
	}

	@Override
	public String getHumanName() {
		return TextUtil.get( "scheduleRestrictionDayOfWeek" );
	}

	@Override
	public String getRestrictionID() {
		return "dayOfWeek";
	}

	@Override
	protected void initUI() {
		for ( int i = 0 ; i < getDaySwitches().size() ; i++ ) {
			// The column is the list index, with switches on row 0 and labels on row 1.
			getGridContent().add( getDaySwitches().get( i ), i, 0 );
			getGridContent().add( getDayLabels().get( i ), i, 1 );
			GridPane.setHalignment( getDaySwitches().get( i ), HPos.CENTER );
			GridPane.setHalignment( getDayLabels().get( i ), HPos.CENTER );
		}
		getChildren().add( getGridContent() );
	}

	@Override
	public void saveRestrictionModel( SchedulePartWhenRestrictionModel mod ) throws IOException {
		Document doc = StringUtil.getEmptyDocument( "dayOfWeek" );
		for ( int i = 0 ; i < getDaySwitches().size() ; i++ ) {
			// Attributes are day0 to day6, keyed by list index and not by the number passed to
			// createSwitch: day0 holds the switch styled weekday-2.
			doc.getDocumentElement().setAttribute( "day" + i, getDaySwitches().get( i ).isSelected() ? "true" : "false" );
		}
		mod.setValue( doc.getDocumentElement() );
		doc = null;
	}

	@Override
	protected void setRestrictionModelImpl( SchedulePartWhenRestrictionModel mod ) throws XPathExpressionException, IllegalArgumentException, IOException {
		for ( int i = 0 ; i < getDaySwitches().size() ; i++ ) {
			// An absent attribute, or one not exactly "true", leaves the switch off.
			getDaySwitches().get( i ).setSelected( "true".equals( mod.getValue().getAttribute( "day" + i ) ) );
		}
	}

}
