/*
 * Edits a count restriction as a comparison combo plus a macro-capable text field. It stores both
 * as the value and compare attributes of a "data" element on a FilterRestrictionModel, and
 * subclasses supply only the name and restriction ID. Saving always writes invert as false, while
 * loading folds an inverted flag into the selected comparison. A load followed by a save therefore
 * keeps the meaning without the flag.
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
import se.obmevo.corbit.client.FilterRestrictionSetup;
import se.obmevo.corbit.client.NumberCompareComboBox;
import se.obmevo.corbit.common.FTCommonUtil;
import se.obmevo.corbit.common.FilterRestrictionModel;
import se.obmevo.fx.control.MacroTextField;
import se.obmevo.util.StringUtil;

public abstract class ARestrictionPaneCount extends FilterRestrictionSetup
{
    private NumberCompareComboBox mcmbCompare;

    private MacroTextField mtfValue;

    /**
     * The lazy getters run here, so both controls and their listeners exist once the constructor
     * returns; only the text field stretches to take extra width.
     */
    public ARestrictionPaneCount()
    {
        getPaneContent().add( getComboCompare(), 0, 0 );
        getPaneContent().add( getInputValue(), 1, 0 );
        GridPane.setFillWidth( getInputValue(), true );
        GridPane.setHgrow( getInputValue(), Priority.ALWAYS );
    }

    @Override
    protected void clearImpl()
    {
        // Only the text is reset; the comparison keeps its current choice.
        getInputValue().setText( "" );
    }


    
    /**
     * Offers four comparisons and starts at EQUALS; any change fires the shared invalidation
     * listener from FilterRestrictionSetup.
     */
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

    protected MacroTextField getInputValue()
    {
        if ( mtfValue == null )
        {
            mtfValue = new MacroTextField(CorbitClientUtil.getMacroListFull()); 
            mtfValue.setMinWidth( 10 );
            mtfValue.setMaxWidth( Double.MAX_VALUE );
            mtfValue.textProperty().addListener( getInvalidationListener() );
        }
        return mtfValue;
    }


    @Override
    public void saveRestrictionModel( FilterRestrictionModel mod ) throws IOException
    {
        Document doc = StringUtil.getEmptyDocument( "data" );
        doc.getDocumentElement().setAttribute( "value", "" + getInputValue().getText() );
        // Writes the string returned by the selected comparison's getValue, which loading later
        // hands to NumberCompare.parse.
        doc.getDocumentElement().setAttribute( "compare", getComboCompare().getValue().getValue() );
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
            // The setup is read with the size parser. An IOException from it is rethrown as
            // IllegalArgumentException, while an XPathExpressionException propagates unchanged.
            mapSetup = FTCommonUtil.parseRestrictionSizeSetup( mod );
            getComboCompare().setValue( mod.isInvert() ? 
                                                              NumberCompare.parse( mapSetup.get( "compare" ) ).invert() : 
                                                              NumberCompare.parse( mapSetup.get( "compare" ) ) );
            getInputValue().setText( mapSetup.get( "value" ) );
        }
        catch ( IOException e )
        {
            throw new IllegalArgumentException( e );
        }
        mapSetup = null;
    }
}
