/*
 * Base class for the setup pane of one restriction type, shown inside a filter restriction row.
 * Subclasses supply the type's human name and ID and move values between their controls and a
 * FilterRestrictionModel through saveRestrictionModel and setRestrictionModelImpl. This base adds
 * the content grid and an optional invert switch. Errors from those two calls are printed and
 * swallowed rather than passed on to the caller.
 */
package se.obmevo.corbit.client;

import java.io.IOException;

import javafx.geometry.HPos;
import javafx.scene.layout.GridPane;

import javax.xml.xpath.XPathExpressionException;

import se.obmevo.corbit.common.FilterRestrictionModel;
import se.obmevo.fx.AChangePane;
import se.obmevo.fx.BToggleSwitch;
import se.obmevo.util.TextUtil;

public abstract class FilterRestrictionSetup extends AChangePane
{
	
	private GridPane mpnlContent;
	private BToggleSwitch mtoggleInvert;

	public FilterRestrictionSetup()
	{
		setMaxWidth(Double.MAX_VALUE);
		getStyleClass().add("restriction-setup");
		
		// Runs from the constructor, so an override executes before the subclass's own field
		// initializers have run.
		initUI();
	}

	public abstract String getHumanName();
	
	public abstract String getRestrictionID();
	
	public FilterRestrictionModel getRestrictionModel()
	{
		FilterRestrictionModel mod = new FilterRestrictionModel();
		
		mod.setRestrictionID(getRestrictionID());

		// The invert flag is copied only if a subclass has created the switch; otherwise the model
		// keeps its default value.
		if(mtoggleInvert != null) mod.setInvert(getToggleInvert().isSelected());
		
		// If saving fails, the partly filled model is still returned.
		try{saveRestrictionModel(mod);}catch(IOException ev){System.err.println("Could not save restriction model: "+ev.getMessage());ev.printStackTrace();}
		
		return mod;
	}
	
	protected GridPane getPaneContent()
	{
		if(mpnlContent == null)
		{
			mpnlContent = new GridPane();
			mpnlContent.setMaxWidth(Double.MAX_VALUE);
			mpnlContent.getStyleClass().add("content");
			
			GridPane.setFillWidth(mpnlContent, true);
			GridPane.setHalignment(mpnlContent, HPos.LEFT);
		}

		return mpnlContent;
	}
	
	protected BToggleSwitch getToggleInvert()
	{
		if(mtoggleInvert == null)
		{
			mtoggleInvert = new BToggleSwitch();
			mtoggleInvert.getStyleClass().add("invert");
			mtoggleInvert.setText(TextUtil.get("invert"));
			// Flipping the switch reports a change through the listener supplied by the base pane.
			mtoggleInvert.selectedProperty().addListener(getInvalidationListener());
			
			GridPane.setFillWidth(mtoggleInvert, false);
			GridPane.setHalignment(mtoggleInvert, HPos.RIGHT);
		}
		
		return mtoggleInvert;
	}
	
	protected void initUI()
	{
		getChildren().add(getPaneContent());
	}
	
	public abstract void saveRestrictionModel(FilterRestrictionModel mod) throws IOException;

	public final void setRestrictionModel(FilterRestrictionModel mod)
	{
		// Follows the same rule as reading: the switch is updated only when it exists, and it is
		// set before the subclass reads the rest of the model.
		if(mtoggleInvert != null) getToggleInvert().setSelected(mod.isInvert());
		
		try{setRestrictionModelImpl(mod);} catch(XPathExpressionException | IllegalArgumentException | IOException ev){System.err.println("Could not set restriction model: "+ev.getMessage());ev.printStackTrace();}
	}
	
	protected abstract void setRestrictionModelImpl(FilterRestrictionModel mod) throws XPathExpressionException, IllegalArgumentException, IOException;

}
