/*
 * Edits a time restriction as comparison, amount and time unit, with the amount in an editable
 * integer spinner. Saving writes compare, value and unit attributes on a "data" element and clears
 * the invert flag. Loading parses them with FTCommonUtil.parseRestrictionTimeSetup, inverts the
 * comparison when the model is inverted, and sets the spinner and the unit. The unit is stored by
 * its ID rather than by a getValue string as in the size pane.
 */
package se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction;

import java.io.IOException;
import java.util.Map;

import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;

import se.obmevo.RestrictionTimeUnit;
import se.obmevo.TimeCompare;
import se.obmevo.corbit.client.FilterRestrictionSetup;
import se.obmevo.corbit.client.TimeCompareComboBox;
import se.obmevo.corbit.client.TimeUnitComboBox;
import se.obmevo.corbit.common.FTCommonUtil;
import se.obmevo.corbit.common.FilterRestrictionModel;
import se.obmevo.util.StringUtil;

public abstract class ARestrictionPaneTime extends FilterRestrictionSetup
{
    private TimeCompareComboBox mcmbCompare;

    private Spinner<Integer> mspinValue;
    private TimeUnitComboBox mcmbUnit;


    public ARestrictionPaneTime()
    {
        getPaneContent().add( getComboCompare(), 0, 0 );
        getPaneContent().add( getInputValue(), 1, 0 );
        getPaneContent().add( getComboUnit(), 2, 0 );
    }

    @Override
    protected void clearImpl()
    {
        // Only the spinner's editor text is emptied; its value stays as it was, and saving reads
        // that value, not the editor text.
        getComboUnit().setValue( RestrictionTimeUnit.DAY );
        getComboCompare().setValue( TimeCompare.MORE_THAN );
        getInputValue().getEditor().setText( "" );
    }

    protected TimeCompareComboBox getComboCompare()
    {
        if ( mcmbCompare == null )
        {
            mcmbCompare = new TimeCompareComboBox();
            mcmbCompare.valueProperty().addListener( getInvalidationListener() );
        }
        return mcmbCompare;
    }

    protected TimeUnitComboBox getComboUnit()
    {
        if ( mcmbUnit == null )
        {
            mcmbUnit = new TimeUnitComboBox();
            mcmbUnit.valueProperty().addListener( getInvalidationListener() );
        }
        return mcmbUnit;
    }

    protected Spinner<Integer> getInputValue()
    {
        if ( mspinValue == null )
        {
            mspinValue = new Spinner<Integer>();
            mspinValue.setEditable(true);
            // The range is 0 to Integer.MAX_VALUE, and with no initial value given, the factory
            // starts at 0.
            mspinValue.setValueFactory( new SpinnerValueFactory.IntegerSpinnerValueFactory( 0, Integer.MAX_VALUE) );
            mspinValue.valueProperty().addListener(getInvalidationListener());
        }
        return mspinValue;
    }


    @Override
    public void saveRestrictionModel( FilterRestrictionModel mod ) throws IOException
    {
        Document doc = StringUtil.getEmptyDocument( "data" );
        doc.getDocumentElement().setAttribute( "compare", getComboCompare().getValue().getValue() );
        // The boxed spinner value is written through concatenation, so 15 is stored as "15".
        doc.getDocumentElement().setAttribute( "value", "" + getInputValue().getValue() );
        doc.getDocumentElement().setAttribute( "unit", getComboUnit().getValue().getID() );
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
            mapSetup = FTCommonUtil.parseRestrictionTimeSetup( mod );
            getComboCompare().setValue( mod.isInvert() ? 
                                                              TimeCompare.parse( mapSetup.get( "compare" ) ).invert() : 
                                                              TimeCompare.parse( mapSetup.get( "compare" ) ) );
            // The narrowing cast keeps the low 32 bits, so 4294967296 would load as 0. Text that
            // is not a number, or a missing value, throws NumberFormatException, which is itself
            // an IllegalArgumentException.
            getInputValue().getValueFactory().setValue((int) Long.parseLong(mapSetup.get( "value" )));
            // The unit is looked up by the ID that saving wrote.
            getComboUnit().setValue( RestrictionTimeUnit.getUnit( mapSetup.get( "unit" ) ) );
        }
        catch ( IOException e )
        {
            throw new IllegalArgumentException( e );
    
        }
    }


}
