/*
 * Shows one toggle switch per day of the month, 1 to 31, with number labels, and turns their
 * states into or out of a dayOfMonth XML element on a restriction model. The base constructor
 * calls initUI, which lays the switches and labels out in a grid. saveRestrictionModel writes one
 * true/false attribute per switch, and setRestrictionModelImpl reads them back by the same index.
 * Each switch reports changes through the base class invalidation listener.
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
import se.obmevo.util.StringUtil;
import se.obmevo.util.TextUtil;

public class RestrictionPaneDayOfMonth extends SchedulePartWhenRestrictionSetup {

	/**
	 * Built lazily because initUI runs inside the base constructor, before field initializers of
	 * this class; an initializer here would run afterwards and replace lists already placed in the
	 * grid.
	 */
	private List<Label>           mlstLabel;
	private List<BToggleSwitch>   mlstSwitch;

	protected void clearImpl() {
		for ( BToggleSwitch cmp : getDateSwitches() ) {
			cmp.setSelected( false );
		}
	}

	private Label createLabel( int iDay ) {
		Label lbl = new Label();
		lbl.getStyleClass().addAll( "date-label", "date-" + iDay );
		lbl.setText( "" + iDay );
		return lbl;
	}

	private BToggleSwitch createSwitch( int iDay ) {
		final BToggleSwitch toggle = new BToggleSwitch();
		toggle.getStyleClass().addAll( "date-toggle", "date-" + iDay );
		toggle.selectedProperty().addListener( getInvalidationListener() );
		return toggle;
	}

	private List<Label> getDateLabels() {
		if ( this.mlstLabel == null ) {
			this.mlstLabel = new ArrayList<>();
			for ( int i = 1 ; i <= 31 ; i++ ) {
				this.mlstLabel.add( createLabel( i ) );
			}
		}
		return this.mlstLabel;
	}

	private List<BToggleSwitch> getDateSwitches() {
		if ( this.mlstSwitch == null ) {
			this.mlstSwitch = new ArrayList<>();
			for ( int i = 1 ; i <= 31 ; i++ ) {
				this.mlstSwitch.add( createSwitch( i ) );
			}
		}
		return this.mlstSwitch;
	}

	@Override
	public String getHumanName() {
		return TextUtil.get( "scheduleRestrictionDayOfMonth" );
	}

	@Override
	public String getRestrictionID() {
		return "dayOfMonth";
	}

	@Override
	protected void initUI() {
		final int iCol = 14;
		for ( int i = 0 ; i < getDateSwitches().size() ; i++ ) {
			// Index i goes to column i % 14, with its switch on row i / 14 * 2 and its label just
			// below. Day 20 (index 19) lands in column 5, rows 2 and 3, and days 29 to 31 fill
			// columns 0 to 2 of rows 4 and 5.
			getGridContent().add( getDateSwitches().get( i ), i % iCol, i / iCol * 2 );
			getGridContent().add( getDateLabels().get( i ), i % iCol, i / iCol * 2 + 1 );
			GridPane.setHalignment( getDateSwitches().get( i ), HPos.CENTER );
			GridPane.setHalignment( getDateLabels().get( i ), HPos.CENTER );
		}
		getChildren().add( getGridContent() );
	}

	@Override
	public void saveRestrictionModel( SchedulePartWhenRestrictionModel mod ) throws IOException {
		Document doc = StringUtil.getEmptyDocument( "dayOfMonth" );
		for ( int i = 0 ; i < getDateSwitches().size() ; i++ ) {
			// Attribute names count from 1, date1 to date31, so list index i is saved as date(i +
			// 1).
			doc.getDocumentElement().setAttribute( "date" + ( i + 1 ), getDateSwitches().get( i ).isSelected() ? "true" : "false" );
		}
		mod.setValue( doc.getDocumentElement() );
		doc = null;
	}

	@Override
	protected void setRestrictionModelImpl( SchedulePartWhenRestrictionModel mod ) throws XPathExpressionException, IllegalArgumentException, IOException {
		for ( int i = 0 ; i < getDateSwitches().size() ; i++ ) {
			// A missing attribute reads as an empty string under DOM, so any date not stored as
			// exactly "true" is switched off.
			getDateSwitches().get( i ).setSelected( "true".equals( mod.getValue().getAttribute( "date" + ( i + 1 ) ) ) );
		}
	}

}
