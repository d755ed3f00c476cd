package se.obmevo.core.layout;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;

/**
 * What the program offers to the layout code: the component for a model, and a model read from
 * layout XML.
 */
public interface ILayoutUtilDelegate {
	public <T extends ILayoutComponentModel> ILayoutComponent<T> createComponentForModel(T mod);

	public ILayoutComponentModel formatLayoutComponent(Element elRoot) throws InstantiationException, IllegalAccessException, NoSuchMethodException,
			XPathExpressionException, IllegalArgumentException, IOException;
}
