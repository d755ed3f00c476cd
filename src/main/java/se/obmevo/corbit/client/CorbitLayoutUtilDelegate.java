/*
 * Builds layout components and their models from the LayoutComponentType entries, matching on the
 * layout type ID. createComponentForModel finds the entry whose ID equals the model's ID, copies
 * that entry's component and sets the given model on the copy. createDefaultModelForComponent does
 * the same lookup from a component and returns a copy of the entry's model. formatLayoutComponent
 * reads the "layout-type-id" attribute of an XML element, gets a default model through
 * createDefaultModelForComponent and loads the element into it. Each method returns null when no
 * entry matches.
 */
package se.obmevo.corbit.client;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;

import se.obmevo.corbit.client.workflow.LayoutComponentType;
import se.obmevo.core.layout.ILayoutComponent;
import se.obmevo.core.layout.ILayoutComponentModel;
import se.obmevo.core.layout.ILayoutUtilDelegate;
import se.obmevo.fx.layout.component.ALayoutComponent;

public class CorbitLayoutUtilDelegate implements ILayoutUtilDelegate {
	
	/**
	 * Creates the specific Corbit layout component associated with the {@link ILayoutComponentModel}.
	 * <p>
	 * This method calls {@link LayoutComponentType#getComponent()} and assigns the received {@link ALayoutComponent#copyLayoutComponent()} the 
	 * expected {@link ILayoutComponentModel}.
	 * 
	 * @param mod {@link ILayoutComponentModel}
	 * 
	 * @return {@link ILayoutComponent} specific Corbit component.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <T extends ILayoutComponentModel> ALayoutComponent<T> createComponentForModel (T mod) {
		
		ALayoutComponent<T> cmp = null;
		for (LayoutComponentType type : LayoutComponentType.values()) {
			
			// Only the first entry with a matching ID is used, because the loop breaks after it.
			if (!type.getID().equals(mod.getLayoutTypeID()))
				continue;
			try {
				
				// The model is set on the copy, not on the object that getComponent returns.
				cmp = (ALayoutComponent<T>) type.getComponent().copyLayoutComponent();
				cmp.setLayoutModel(mod);
			}
			catch (InstantiationException | IllegalAccessException | XPathExpressionException | IllegalArgumentException | IOException | NoSuchMethodException | SecurityException
					| InvocationTargetException e) {
				
				// The error is only printed. If copying fails, cmp stays null and null is
				// returned.
				e.printStackTrace();
			}
			// The loop stops even after a failure, so no later entry is tried.
			break;
		}
		return cmp;
	}
	
	/**
	 * @return ILayoutComponentModel
	 */
	@SuppressWarnings("unchecked")
	public <T extends ILayoutComponentModel> T createDefaultModelForComponent (ILayoutComponent<T> cmp) {
		
		T mod = null;
		for (LayoutComponentType type : LayoutComponentType.values()) {
			
			if (!type.getID().equals(cmp.getLayoutTypeID()))
				continue;
			try {
				
				// Only IllegalArgumentException and SecurityException are caught here. On either
				// one, the result stays null.
				mod = (T) type.getComponent().getLayoutModel().copyLayoutModel();
			}
			catch (IllegalArgumentException | SecurityException e) {
				
				e.printStackTrace();
			}
			break;
		}
		return mod;
	}
	
	/**
	 * @return ILayoutComponentModel
	 */
	public ILayoutComponentModel formatLayoutComponent (Element elRoot) throws InstantiationException, IllegalAccessException, NoSuchMethodException, XPathExpressionException,
			IllegalArgumentException, IOException {
		
		// When parse gives null for the attribute value, the method returns null without building
		// a model.
		LayoutComponentType type = LayoutComponentType.parse(elRoot.getAttribute("layout-type-id"));
		ILayoutComponentModel mod = null;
		if (type != null) {
			
			try {
				
				mod = createDefaultModelForComponent(type.getComponent()).copyLayoutModel();
			}
			catch (IllegalArgumentException | SecurityException e) {
				
				// The runtime exceptions are wrapped so that callers deal with one checked type,
				// IOException.
				throw new IOException(e);
			}
			mod.setLayoutXML(elRoot);
		}
		type = null;
		return mod;
	}
}
