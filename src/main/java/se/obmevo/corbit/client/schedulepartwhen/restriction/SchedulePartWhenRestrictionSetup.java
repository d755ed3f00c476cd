package se.obmevo.corbit.client.schedulepartwhen.restriction;

import java.io.IOException;

import javafx.geometry.HPos;
import javafx.scene.layout.GridPane;

import javax.xml.xpath.XPathExpressionException;

import se.obmevo.corbit.common.SchedulePartWhenRestrictionModel;
import se.obmevo.fx.AChangePane;

/**
 * Base pane for one schedule restriction. Subclasses put their controls in a shared grid and
 * convert them to and from a SchedulePartWhenRestrictionModel.
 */
public abstract class SchedulePartWhenRestrictionSetup extends AChangePane {

	private GridPane   mpnlContent;

	public SchedulePartWhenRestrictionSetup() {
		super();
		setMaxWidth( Double.MAX_VALUE );
		getStyleClass().add( "restriction-setup" );
		// initUI runs here, before subclass fields are initialised. Subclass controls must
		// therefore be created lazily and declared without field initialisers, or the initialiser
		// would overwrite them after this returns.
		initUI();
	}

	/**
	 * Lazy because initUI can reach this during construction.
	 */
	protected GridPane getGridContent() {
		if ( this.mpnlContent == null ) {
			this.mpnlContent = new GridPane();
			this.mpnlContent.setMaxWidth( Double.MAX_VALUE );
			this.mpnlContent.getStyleClass().add( "content" );
			GridPane.setFillWidth( this.mpnlContent, true );
			GridPane.setHalignment( this.mpnlContent, HPos.LEFT );
		}
		return this.mpnlContent;
	}

	/**
	 * Get the human readable name of the restriction setup
	 * 
	 * @return Name of restriction
	 */
	public abstract String getHumanName();

	/**
	 * @return Restriction ID of restriction
	 */
	public abstract String getRestrictionID();

	/**
	 * Get restriction model that reflect current setup
	 * 
	 * @return {@link SchedulePartWhenRestrictionModel} with current setup
	 */
	public SchedulePartWhenRestrictionModel getRestrictionModel() {
		final SchedulePartWhenRestrictionModel mod = new SchedulePartWhenRestrictionModel();
		mod.setRestrictionID( getRestrictionID() );
		try {
			saveRestrictionModel( mod );
		}
		catch ( IOException e ) {
			System.err.println( "Could not save restriction model: " + e.getMessage() );
			e.printStackTrace();
		}
		return mod;
	}

	/**
	 * Subclasses overriding this must add the grid themselves for it to be shown.
	 */
	protected void initUI() {
		getChildren().add( getGridContent() );
	}

	/**
	 * Write current setup to restriction model
	 * 
	 * @param mod
	 *          Restriction model to write current setup to
	 * @throws IOException
	 */
	public abstract void saveRestrictionModel( SchedulePartWhenRestrictionModel mod ) throws IOException;

	/**
	 * Apply restriction model to current setup
	 * 
	 * @param mod
	 *          Restriction model with configuration data
	 */
	public final void setRestrictionModel( SchedulePartWhenRestrictionModel mod ) {
		try {
			setRestrictionModelImpl( mod );
		}
		catch ( XPathExpressionException | IllegalArgumentException | IOException e ) {
			System.err.println( "Could not set restriction model: " + e.getMessage() );
			e.printStackTrace();
		}
	}

	/**
	 * Apply restriction model to current setup
	 * 
	 * @param mod
	 *          Restriction model with configuration data
	 * @throws IOException
	 * @throws IllegalArgumentException
	 * @throws XPathExpressionException
	 */
	protected abstract void setRestrictionModelImpl( SchedulePartWhenRestrictionModel mod ) throws XPathExpressionException, IllegalArgumentException, IOException;

}
