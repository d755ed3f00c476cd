/*
 * Edits a file-size restriction as comparison, amount and unit, laid out in grid columns 0, 1 and
 * 2 of one row. The three values become the value, compare and unit attributes of a "data" element
 * stored on the FilterRestrictionModel. Loading reverses this through
 * FTCommonUtil.parseRestrictionSizeSetup and applies an inverted flag by inverting the parsed
 * comparison. Saving then writes invert as false, so the flag is cleared after a round trip.
 */
package se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;

import se.obmevo.NumberCompare;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.FileSizeUnitComboBox;
import se.obmevo.corbit.client.FilterRestrictionSetup;
import se.obmevo.corbit.client.NumberCompareComboBox;
import se.obmevo.corbit.common.FTCommonUtil;
import se.obmevo.corbit.common.FilterRestrictionModel;
import se.obmevo.core.FileSizeUnit;
import se.obmevo.fx.control.MacroTextField;
import se.obmevo.util.StringUtil;

public abstract class ARestrictionPaneFileSize extends FilterRestrictionSetup
{
    private NumberCompareComboBox mcmbCompare;

    private MacroTextField mtfValue;
    private FileSizeUnitComboBox mcmbUnit;

    /**
     * Calling the lazy getters here creates every control before the first load; the amount field
     * is the only one that grows horizontally.
     */
    public ARestrictionPaneFileSize()
    {
        getPaneContent().add( getComboCompare(), 0, 0 );
        getPaneContent().add( getInputValue(), 1, 0 );
        getPaneContent().add( getComboUnit(), 2, 0 );

        GridPane.setFillWidth( getInputValue(), true );
        GridPane.setHgrow( getInputValue(), Priority.ALWAYS );
    }


   @Override
    protected void clearImpl()
    {
        // The comparison returns to EQUALS and the amount is emptied; the unit combo keeps its
        // last value.
        getComboCompare().setValue( NumberCompare.EQUALS );
        getInputValue().setText( "" );
    }

    protected NumberCompareComboBox getComboCompare()
    {
        if ( mcmbCompare == null )
        {
            mcmbCompare = new NumberCompareComboBox(
                Arrays.asList( NumberCompare.EQUALS, NumberCompare.NOT_EQUALS, NumberCompare.LESS_THAN, NumberCompare.MORE_THAN )
                );
            mcmbCompare.setValue( NumberCompare.EQUALS );
            mcmbCompare.valueProperty().addListener( getInvalidationListener() );
        }
        return mcmbCompare;
    }

    /**
     * No starting unit is chosen here, so the combo begins with whatever FileSizeUnitComboBox sets
     * for itself.
     */
    protected FileSizeUnitComboBox getComboUnit()
    {
        if ( mcmbUnit == null )
        {
            mcmbUnit = new FileSizeUnitComboBox();
            mcmbUnit.valueProperty().addListener( getInvalidationListener() );
        }
        return mcmbUnit;
    }

    protected MacroTextField getInputValue()
    {
        if ( mtfValue == null )
        {
            mtfValue = new MacroTextField(CorbitClientUtil.getMacroListFull()); 
            mtfValue.setMaxWidth( Double.MAX_VALUE );
            mtfValue.textProperty().addListener( getInvalidationListener() );
        }
        return mtfValue;
    }


    @Override
    public void saveRestrictionModel( FilterRestrictionModel mod ) throws IOException
    {
        Document doc = StringUtil.getEmptyDocument( "data" );
        // The amount text is stored as typed, macros included; it is not parsed as a number at
        // this point.
        doc.getDocumentElement().setAttribute( "value", "" + getInputValue().getText() );
        doc.getDocumentElement().setAttribute( "compare", getComboCompare().getValue().getValue() );
        // Each combo contributes the string from its selected item's getValue; loading reads the
        // unit back with FileSizeUnit.parse.
        doc.getDocumentElement().setAttribute( "unit", getComboUnit().getValue().getValue() );
        mod.setValue( doc.getDocumentElement() );
        mod.setInvert(false);
        doc = null;
    }

    @Override
    public void setRestrictionModelImpl( FilterRestrictionModel mod ) throws XPathExpressionException, IllegalArgumentException
    {
        Map<String,String> mapSetup = null;
        try
        {
            mapSetup = FTCommonUtil.parseRestrictionSizeSetup( mod );
            // Example: for a model with invert true, the combo shows the inverse of the parsed
            // comparison, and the next save writes that inverse with invert false.
            getComboCompare().setValue( mod.isInvert() ? 
                                                              NumberCompare.parse( mapSetup.get( "compare" ) ).invert() : 
                                                              NumberCompare.parse( mapSetup.get( "compare" ) ) );
            getInputValue().setText( mapSetup.get( "value" ) );
            getComboUnit().setValue( FileSizeUnit.parse( mapSetup.get( "unit" ) ) );
        }
        catch ( IOException e )
        {
            // Only an IOException is caught and wrapped; anything unchecked thrown by the parse
            // calls passes through.
            throw new IllegalArgumentException( e );
        }
        mapSetup = null;
    }
}
