/*
 * Shows twelve month toggle switches with month labels underneath, and stores their states as a
 * monthOfYear XML element on a restriction model. The lists are built lazily because the base
 * constructor calls initUI before this class's own construction finishes. A single list index ties
 * a switch to its label and to its saved attribute. Every switch change goes to the base class
 * invalidation listener.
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

public class RestrictionPaneMonthOfYear extends SchedulePartWhenRestrictionSetup {

	private List<BToggleSwitch>   mlstMonthSwitch;
	private List<Label>           mlstMonthLabel;

	protected void clearImpl() {
		for ( BToggleSwitch cmp : getMonthSwitches() ) {
			cmp.setSelected( false );
		}
	}

	private BToggleSwitch createMonthSwitch( int iMonth ) {
		final BToggleSwitch toggle = new BToggleSwitch();
		toggle.selectedProperty().addListener( getInvalidationListener() );
		return toggle;
	}

	@Override
	public String getHumanName() {
		return TextUtil.get( "scheduleRestrictionMonthOfYear" );
	}

	private List<Label> getMonthLabels() {
		if ( this.mlstMonthLabel == null ) {
			this.mlstMonthLabel = new ArrayList<>();
			// Labels are requested for months 0 to 11, while the saved attribute names count from
			// 1.
			for ( int i = 0 ; i < 12 ; i++ ) {
				this.mlstMonthLabel.add( LFXUtil.createMonthLabel( i ) );
			}
		}
		return this.mlstMonthLabel;
	}

	private List<BToggleSwitch> getMonthSwitches() {
		if ( this.mlstMonthSwitch == null ) {
			this.mlstMonthSwitch = new ArrayList<>();
			for ( int i = 0 ; i < 12 ; i++ ) {
				this.mlstMonthSwitch.add( createMonthSwitch( i ) );
			}
		}
		return this.mlstMonthSwitch;
	}

	@Override
	public String getRestrictionID() {
		return "monthOfYear";
	}

	@Override
	protected void initUI() {
		final int iCol = 12;
		for ( int i = 0 ; i < getMonthSwitches().size() ; i++ ) {
			// With 12 columns and 12 switches, i / iCol is always 0, so each switch sits on row 0
			// and its label on row 1 in column i.
			getGridContent().add( getMonthSwitches().get( i ), i % iCol, i / iCol * 2 );
			getGridContent().add( getMonthLabels().get( i ), i % iCol, i / iCol * 2 + 1 );
			GridPane.setHalignment( getMonthSwitches().get( i ), HPos.CENTER );
			GridPane.setHalignment( getMonthLabels().get( i ), HPos.CENTER );
		}
		getChildren().add( getGridContent() );
	}

	@Override
	public void saveRestrictionModel( SchedulePartWhenRestrictionModel mod ) throws IOException {
		Document doc = StringUtil.getEmptyDocument( "monthOfYear" );
		for ( int i = 0 ; i < getMonthSwitches().size() ; i++ ) {
			// Index i is saved as month(i + 1), month1 to month12, and setRestrictionModelImpl
			// reads the same names back.
			doc.getDocumentElement().setAttribute( "month" + ( i + 1 ), getMonthSwitches().get( i ).isSelected() ? "true" : "false" );
		}
		mod.setValue( doc.getDocumentElement() );
		doc = null;
	}

	@Override
	protected void setRestrictionModelImpl( SchedulePartWhenRestrictionModel mod ) throws XPathExpressionException, IllegalArgumentException, IOException {
		for ( int i = 0 ; i < getMonthSwitches().size() ; i++ ) {
			// Any month whose attribute is missing or not exactly "true" is switched off.
			getMonthSwitches().get( i ).setSelected( "true".equals( mod.getValue().getAttribute( "month" + ( i + 1 ) ) ) );
		}
	}

}
