/*
 * Builds a workflow transfer package. It holds a workflow setup model and a list of wizard pages,
 * each copied from a template grid layout, and writes them as a "corbit-transfer" XML document to
 * a file. A static method reads component resources back from such XML. The page list is created
 * on first use, and its change listener wires each page's listeners, attaches the page to the
 * layout root model and keeps the page-count property in step. getXMLDoc writes the workflow
 * setup, then the pages that have content, then the components collected recursively from the
 * workflow map, so a workflow must be set before exporting.
 */
package se.obmevo.corbit.client.workflow;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.obmevo.corbit.client.CorbitClient;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.TransferType;
import se.obmevo.corbit.client.layout.model.CorbitLayoutGridModel;
import se.obmevo.corbit.client.layout.model.CorbitLayoutRootModel;
import se.obmevo.corbit.common.AWComponentModel;
import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.corbit.common.WorkflowComponentIDModel;
import se.obmevo.corbit.common.WorkflowMapHolder;
import se.obmevo.corbit.common.WorkflowMapModel;
import se.obmevo.corbit.common.WorkflowSetupModel;
import se.obmevo.core.LUtil;
import se.obmevo.core.layout.ILayoutComponentModel;
import se.obmevo.core.layout.LayoutGridModel;
import se.obmevo.util.CommonUtil;
import se.obmevo.util.FileUtil;
import se.obmevo.util.StringUtil;

public class WorkflowTransferWizard
extends ObjectBinding<WorkflowTransferWizard>
{
	// station root model
	private ObjectProperty<WorkflowSetupModel> mpropWorkflow;

	private ObjectProperty<CorbitLayoutRootModel> mpropLayoutRoot;
	private ObjectProperty<CorbitLayoutGridModel> mpropRootInstance;
	private ObservableList<CorbitLayoutGridModel> mlstPages;

	private IntegerProperty mpropPageCount;

	private PropertyChangeListener mlistenerChildrenAdded;
	private PropertyChangeListener mlistenerChildrenRemoved;

	/**
	 * Only the template root is stored here. The page list, and its first page copied from this
	 * root, are created on the first call to getPages.
	 */
	public WorkflowTransferWizard(CorbitLayoutGridModel root)
	{
		rootInstanceProperty().set(root);

	}

	public void addPage()
	throws InstantiationException, IllegalAccessException
	{
		CorbitLayoutGridModel page = null;
		try
		{
			 // Each page starts as a fresh copy of the template root. Adding it to the list fires
			 // the list listener, which runs pagesAdded and updates the page count.
			 page = (CorbitLayoutGridModel)rootInstanceProperty().get().copyLayoutModel();
			 page.setEditState(true);
			 getPages().add(page);
			 page = null;
		}
		catch (IllegalArgumentException | SecurityException e)
		{
			e.printStackTrace();
		}
	}

	private void childrenAdded(List<? extends ILayoutComponentModel> lstComp)
	{
		for (ILayoutComponentModel model : lstComp)
		{
		}
	}

	private void childrenRemoved(List<? extends ILayoutComponentModel> lstComp)
	{
		for (ILayoutComponentModel model : lstComp)
		{
		}
	}

	public void clear()
	{
		// Removing every page runs pagesRemoved for each one, detaching its listeners and removing
		// it from the layout root; addPage then leaves one fresh page.
		getPages().clear();
		try
		{
			addPage();
		}
		catch (InstantiationException | IllegalAccessException e)
		{
		}
	}

	/**
	 * Recursively gathers every component reachable from the map into one map keyed by its ID
	 * model. For example, a map holding A (a map holder containing B and C) and D yields A, B, C
	 * and D. A key that is equal to one already present replaces that entry.
	 */
	private Map<WorkflowComponentIDModel, IWComponentModel> collectAllWCModels(WorkflowMapModel map)
	{
		Map<WorkflowComponentIDModel, IWComponentModel> mapIDModels = new HashMap<WorkflowComponentIDModel, IWComponentModel>();
		Map<WorkflowComponentIDModel, IWComponentModel> mapNestedIDModels = null;
		IWComponentModel mod = null;

		for (WorkflowComponentIDModel modID : map.getWorkflowItemIDs())
		{
			mod = CorbitClientUtil.getWComponentManager().getModelWithVCID(modID.getVCID());
			// A missing or blank class ID is filled in place on the map's own ID model from the
			// resolved component, so the exported classID attribute is set.
			if (modID.getClassID() == null
			|| modID.getClassID().isBlank())
				modID.setClassID(mod.getClassID());

			mapIDModels.put(modID, mod);

			if (mod instanceof WorkflowMapHolder)
			{
				mapNestedIDModels = collectAllWCModels(((WorkflowMapHolder)mod).getWorkflowMap());

				mapIDModels.putAll(mapNestedIDModels);
			}
		}

		mapNestedIDModels = null;
		mod = null;

		return mapIDModels;
	}

	/**
	 * The binding's value is always the wizard itself.
	 */
	@Override
	protected WorkflowTransferWizard computeValue()
	{
		return this;
	}

	public void export(File fileExport)
	throws IOException, TransformerException
	{
		FileUtil.writeFile(fileExport.toPath(),
			StringUtil.formatXML(
				getXMLDoc(),
				true),
			false);
	}

	/**
	 * Builds the elements in a separate "mapComponents" document and returns its root, which the
	 * caller adopts into the transfer document. Component order follows HashMap iteration, not the
	 * order of the workflow map.
	 */
	private Element exportMapResources(WorkflowMapModel map)
	throws IOException
	{
		Document doc = StringUtil.getEmptyDocument("mapComponents");
		Element elRoot = doc.getDocumentElement();
		Element elItem = null;
		Element elItemData = null;
		Map<WorkflowComponentIDModel, IWComponentModel> mapVCIDModels = collectAllWCModels(map);

		for (WorkflowComponentIDModel modID : mapVCIDModels.keySet())
		{
			// component type (class) and VCID
			elItem = doc.createElement("component");
			elItem.setAttribute("VCID", modID.getVCID());
			elItem.setAttribute("VIID", modID.getVIID());
			elItem.setAttribute("classID", modID.getClassID());

			elItemData = doc.createElement("componentData");
			elItem.appendChild(elItemData);
			// The component's XML comes from a different document, so it is adopted before being
			// appended.
			elItemData.appendChild(doc.adoptNode(mapVCIDModels.get(modID).toXML()));

			elRoot.appendChild(elItem);
		}
		elItem = null;
		elItemData = null;
		mapVCIDModels = null;

		return elRoot;
	}

	private CorbitLayoutRootModel getLayoutRoot()
	{
		return layoutRootProperty().get();
	}

	/**
	 * Created once and then reused, so that pagesRemoved passes the same instance that pagesAdded
	 * registered; a new instance would not be detached.
	 */
	private PropertyChangeListener getListenerChildrenAdded()
	{
		if (mlistenerChildrenAdded == null)
			mlistenerChildrenAdded = new PropertyChangeListener()
			{
				@Override
				public void propertyChange(PropertyChangeEvent evt)
				{
					// The event's new value is cast to the list of children the event concerns.
					childrenAdded((List<ILayoutComponentModel>)evt.getNewValue());
				}
			};
		return mlistenerChildrenAdded;
	}

	private PropertyChangeListener getListenerChildrenRemoved()
	{
		if (mlistenerChildrenRemoved == null)
			mlistenerChildrenRemoved = new PropertyChangeListener()
			{
				@Override
				public void propertyChange(PropertyChangeEvent evt)
				{
					childrenRemoved((List<ILayoutComponentModel>)evt.getNewValue());
				}
			};
		return mlistenerChildrenRemoved;
	}

	public int getPageCount()
	{
		return pageCountProperty().get();
	}

	public ObservableList<CorbitLayoutGridModel> getPages()
	{
		if (mlstPages == null)
		{
			mlstPages = FXCollections.observableArrayList();
			mlstPages.addListener(new ListChangeListener<CorbitLayoutGridModel>()
			{
				@Override
				public void onChanged(
					Change<? extends CorbitLayoutGridModel> c)
				{
					// One change can carry several sub-changes. Within each one, removals are
					// handled before additions, so a replaced page is detached before its
					// successor is attached.
					while (c.next())
					{
						if (!c.getRemoved().isEmpty())
							pagesRemoved(c.getRemoved());

						if (!c.getAddedSubList().isEmpty())
							pagesAdded(c.getAddedSubList());
					}
					// The count is refreshed once per notification, from the list's final size.
					pageCountProperty().set(c.getList().size());
				}
			});

			try
			{
				// mlstPages is already assigned at this point, so the getPages call inside addPage
				// returns this list instead of recursing. The list therefore starts with one page.
				addPage();
			}
			catch (InstantiationException | IllegalAccessException e)
			{
				e.printStackTrace();
			}
		}
		return mlstPages;
	}

	public WorkflowSetupModel getWorkflow()
	{
		return workflowProperty().get();
	}

	public Document getXMLDoc()
	throws IOException
	{
		Document doc = StringUtil.getEmptyDocument("corbit-transfer");
		Element elRoot = doc.getDocumentElement();
		Element elWizard = null;
		Element elPage = null;
		Element elSetup = null;
		Element elResources = null;
		int iPage = 0;

		// root element attributes
		elRoot.setAttribute("transfer-version", CorbitClientUtil.TRANSFER_VERSION + "");
		elRoot.setAttribute("transfer-type", TransferType.WORKFLOW.getValue());
		elRoot.setAttribute("component-type", "workflow");
		// The creation time is stamped when the document is built, in year-month-day
		// hour:minute:second form.
		elRoot.setAttribute("created", CommonUtil.getTime("yyyy-MM-dd HH:mm:ss"));

		// workflow setup attributes
		elSetup = doc.createElement("setup");
		elSetup.appendChild(doc.adoptNode(getWorkflow().toXML()));
		elRoot.appendChild(elSetup);

		// pages
		for (LayoutGridModel root : getPages())
		{
			// Pages without content are skipped and not numbered. Pages [content, empty, content]
			// get page-index 0 and 1 and page-count 2. The import-wizard element exists only if
			// some page has content.
			if (!root.hasContent()) continue;
			if (elWizard == null)
			{
				elWizard = doc.createElement("import-wizard");
				elRoot.appendChild(elWizard);
			}
			elPage = doc.createElement("page");
			elPage.setAttribute("page-index", iPage + "");
			iPage++;
			elPage.appendChild(doc.adoptNode(root.getLayoutXML()));
			elWizard.appendChild(elPage);
		}
		elRoot.setAttribute("page-count", iPage + "");

		// resources
		elResources = doc.createElement("resources");
		// The resources element wraps the mapComponents element built from the workflow's map,
		// including nested maps.
		elResources.appendChild(doc.adoptNode(exportMapResources(getWorkflow().getWorkflowMap())));
		elRoot.appendChild(elResources);

		elRoot = null;
		elPage = null;
		return doc;
	}

	/**
	 * Recreates each exported component from its classID through the component manager, loads its
	 * state from the first element under componentData, and restores its VIID and VCID. A
	 * component that fails is logged and skipped. A failure outside the loop is logged, and the
	 * components collected so far are returned.
	 */
	public static List<AWComponentModel> importMapResources(Element elRoot)
	throws IOException
	{
		List<AWComponentModel> lst = new ArrayList<AWComponentModel>();
		NodeList lstComponent = null;
		String strVIID = null;
		String strVCID = null;
		String strClassID = null;
		AWComponentModel mod = null;
		int iM = 0;

		try
		{
			// The "//" path searches the whole document that elRoot belongs to, not only elRoot's
			// subtree.
			lstComponent = (NodeList)LUtil.getXPathResult(
				elRoot,
				"//mapComponents/component",
				null,
				XPathConstants.NODESET);

			// A null result is treated as an empty node list.
			iM = (lstComponent == null) ? 0 : lstComponent.getLength();
			for (int iIndex = 0; iIndex < iM; iIndex++)
			{
				strClassID = ((Element)lstComponent.item(iIndex)).getAttribute("classID");
				strVIID = ((Element)lstComponent.item(iIndex)).getAttribute("VIID");
				strVCID = ((Element)lstComponent.item(iIndex)).getAttribute("VCID");
				try
				{
					mod = CorbitClientUtil.getWComponentManager().createWComponent(
						strClassID);

					mod.setXML((Element)StringUtil.getXPathResult(
						lstComponent.item(iIndex),
						"./componentData/*[1]",
						null,
						XPathConstants.NODE));

					mod.setVIID(strVIID);
					mod.setVCID(strVCID);

					lst.add(mod);
				}
				catch (InstantiationException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException | NoSuchMethodException | SecurityException | XPathExpressionException e)
				{
					CorbitClient.debug("Could not import specific map component (class: " + strClassID + ", VCID: " + strVCID + ")", e);
				}
			}
		}
		catch (Exception e)
		{
			CorbitClient.debug("Could not import map resources", e);
		}
		lstComponent = null;
		strVIID = null;
		strVCID = null;
		strClassID = null;
		mod = null;
		return lst;
	}

	/**
	 * Property specifying the root layout model.
	 *
	 * @return Root layout model
	 */
	public ObjectProperty<CorbitLayoutRootModel> layoutRootProperty()
	{
		if (mpropLayoutRoot == null)
		{
			// Created with an empty root model by default. pagesAdded and pagesRemoved keep its
			// children matching the page list.
			mpropLayoutRoot = new SimpleObjectProperty<CorbitLayoutRootModel>(
				this,
				"layout root",
				new CorbitLayoutRootModel());
		}
		return mpropLayoutRoot;
	}

	/**
	 * Property of the current page count.
	 * <br>
	 * @return page count
	 */
	public IntegerProperty pageCountProperty()
	{
		if (mpropPageCount == null)
		{
			// The property is assigned before the size is read. If getPages creates the list here,
			// the listener's call back into this method then finds the property and sets it
			// without recursing.
			mpropPageCount = new SimpleIntegerProperty(this, "page count", 0);
			mpropPageCount.set(getPages().size());
		}
		return mpropPageCount;
	}

	private void pagesAdded(List<? extends CorbitLayoutGridModel> lstPage)
	{
		for (LayoutGridModel page : lstPage)
		{
			// The listeners are registered by property name. The page's existing children are then
			// passed to childrenAdded, so they are handled like children added later.
			page.addPropertyChangeListener("childrenAdded", getListenerChildrenAdded());
			page.addPropertyChangeListener("childrenRemoved", getListenerChildrenRemoved());

			childrenAdded(page.getLayoutChildren());

			getLayoutRoot().getLayoutChildren().add(page);
		}
	}

	private void pagesRemoved(List<? extends CorbitLayoutGridModel> lstPage)
	{
		for (LayoutGridModel page : lstPage)
		{
			// The property names and listener instances must match those used in pagesAdded for
			// removal to take effect.
			page.removePropertyChangeListener("childrenAdded", getListenerChildrenAdded());
			page.removePropertyChangeListener("childrenRemoved", getListenerChildrenRemoved());

			childrenRemoved(page.getLayoutChildren());

			getLayoutRoot().getLayoutChildren().remove(page);
		}
	}

	public void removeComponentWithID(String strComponentID)
	{
		// The removal is delegated to every page, so the component is removed wherever it appears.
		for (LayoutGridModel page : getPages())
			page.removeComponentWithID(strComponentID);
	}

	public void removePage(LayoutGridModel page)
	{
		getPages().remove(page);
	}

	/**
	 * Property holding the root component instance that the wizard is refering to.
	 *
	 * @return Component model
	 */
	private ObjectProperty<CorbitLayoutGridModel> rootInstanceProperty()
	{
		if (mpropRootInstance == null)
		{
			mpropRootInstance = new SimpleObjectProperty<CorbitLayoutGridModel>(
				this,
				"root instance");
		}
		return mpropRootInstance;
	}

	/**
	 * getXMLDoc reads the workflow set here for both the setup section and the resource list.
	 */
	public void setWorkflow(WorkflowSetupModel station)
	{
		workflowProperty().set(station);
	}

	/**
	 * Property specifying the workflow station model.
	 *
	 * @return Station root model
	 */
	public ObjectProperty<WorkflowSetupModel> workflowProperty()
	{
		if (mpropWorkflow == null)
		{
			mpropWorkflow = new SimpleObjectProperty<WorkflowSetupModel>(
				this,
				"station");
		}
		return mpropWorkflow;
	}
}
