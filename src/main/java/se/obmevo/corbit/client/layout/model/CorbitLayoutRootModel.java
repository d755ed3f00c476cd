/*
 * Model of the layout root container. Its constructor fixes the component ID to "root" and turns
 * edit state on, and both its type name and type ID are the plain, unlocalized string "root". Its
 * XML read and write hooks do nothing, so the root adds no content of its own to the layout XML.
 */
package se.obmevo.corbit.client.layout.model;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;

import se.obmevo.core.layout.ALayoutContainerModel;

public class CorbitLayoutRootModel extends ALayoutContainerModel
{

    private static final long serialVersionUID = 1L;

    public CorbitLayoutRootModel()
    {
        super();
        setComponentID("root");
        setEditState(true);
    }

    @Override
    public String createDefaultTypeName()
    {
        return("root");
    }

    @Override
    public String getLayoutTypeID()
    {
        return("root");
    }

    @Override
    protected void getLayoutXMLImpl(Element elRoot) throws IOException
    {
        // not applicable for this component
    }

    @Override
    protected void setLayoutXMLImpl(Element elRoot) throws XPathExpressionException, IllegalArgumentException
    {
        // not applicable for this component
    }

}
