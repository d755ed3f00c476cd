/*
 * Edits a text restriction through a macro text field and an invert toggle. It stores the text as
 * the content of a "text" element on a FilterRestrictionModel. The constructor can narrow the
 * macros offered, and loading reads the element's string value back into the field.
 */
package se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction;

import java.io.IOException;
import java.util.List;

import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.FilterRestrictionSetup;
import se.obmevo.corbit.common.FilterRestrictionModel;
import se.obmevo.fx.control.MacroTextField;
import se.obmevo.fx.control.MacroTextInput;
import se.obmevo.macro.IMacro;
import se.obmevo.util.StringUtil;

/**
 * Text restriction with a macro text field.
 *
 */
public abstract class ARestrictionPaneMacroText extends FilterRestrictionSetup
{
    private MacroTextField mtfValue;
    
    public ARestrictionPaneMacroText(List<IMacro> lstMacroAvailable)
    {
        // getTextFieldValue is overridable and returns a plain TextField, so the cast is guarded;
        // a null list keeps the full macro list set when the field was made.
        if (lstMacroAvailable != null && getTextFieldValue() instanceof MacroTextInput)
        {
            ((MacroTextInput)getTextFieldValue()).getAvailableMacros().setAll(lstMacroAvailable);;
        }
        getPaneContent().add( getTextFieldValue(), 0, 0 );
        GridPane.setFillWidth(getTextFieldValue(), true);
        GridPane.setHgrow(getTextFieldValue(), Priority.ALWAYS);
        // The invert toggle comes from FilterRestrictionSetup and sits in column 1, right of the
        // growing text field.
        getPaneContent().add( getToggleInvert(), 1, 0 );
    }

    @Override
    protected void clearImpl()
    {
        getTextFieldValue().setText( "" );
    }

    protected TextField getTextFieldValue()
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
        Document doc = StringUtil.getEmptyDocument( "text" );
        // The model's invert flag is not written here, unlike in the count, size and time panes.
        doc.getDocumentElement().appendChild( doc.createTextNode( getTextFieldValue().getText() ) );
        mod.setValue( doc.getDocumentElement() );
        doc = null;
    }
    
    @Override
    public void setRestrictionModelImpl( FilterRestrictionModel mod ) throws XPathExpressionException, IllegalArgumentException
    {
        // XPath "." evaluated as STRING yields the string value of the stored element, so
        // <text>abc</text> loads as "abc" and an empty element as an empty string.
        getTextFieldValue().setText( (String) StringUtil.getXPathResult( mod.getValue(), ".",null,XPathConstants.STRING ) );
    }
}
