/*
 * Holds the ordered steps still to run for one item, with the step list guarded by a lock on
 * itself, and tells change listeners after every insert, every successful removal and every error
 * mode change. Callers peek the first step with nextHandler and take it off with removeSubHandler.
 * insertSubHandlers clamps its index, so any out-of-range value appends. The queue can also carry
 * the item, a sub workflow map and an error mode, and toXML writes these with the connector steps
 * into an "itemQueue" element that fromXML reads back into a new queue.
 */
package se.obmevo.corbit.common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.obmevo.IItemWrapper;

/**
 * A queue of handling steps for one item in one workflow map: the main handling, an iteration,
 * or (with an error mode) an error handling.
 */
public class ItemQueue extends AHandler
{
	private final IItemWrapper mitem;
	private final String mstrName;
	private final String mstrMiddleLog;
	/**
	 * The steps, first step at index 0; each instance method that touches the list holds its lock,
	 * and fromXML fills it before the queue is returned.
	 */
	private final List<AHandler> mlstSubHandlers = new ArrayList<>();
	private final EventListenerList mlistenerList = new EventListenerList();
	private ErrorMode merrorMode;
	private WorkflowMapModel mmapSub;
	
	
	public ItemQueue(IItemWrapper item, String strName, String strUID, String strMiddleLog)
	{
		super(strUID);
		mitem = item;
		mstrName = strName;
		mstrMiddleLog = strMiddleLog;
	}
	
	
	public void addChangeListener(ChangeListener listener)
	{
		mlistenerList.add(ChangeListener.class, listener);
	}
	
	
	public void addSubHandler(AHandler handler)
	{
		addSubHandlers(Arrays.asList(handler));
	}
	
	
	public void addSubHandlers(List<AHandler> lst)
	{
		insertSubHandlers(-1, lst);
	}
	
	
	private void fireChanged()
	{
		ChangeEvent evt = new ChangeEvent(this);
		for (ChangeListener listener : mlistenerList.getListeners(ChangeListener.class)) listener.stateChanged(evt);
	}
	
	
	/**
	 * The error mode of an error handling queue, null for regular queues.
	 */
	public ErrorMode getErrorMode()
	{
		return merrorMode;
	}
	
	
	public IItemWrapper getItem()
	{
		return mitem;
	}
	
	
	/**
	 * Log path of the component that created this queue, null when none.
	 */
	public String getMiddleLog()
	{
		return mstrMiddleLog;
	}
	
	
	@Override
	public String getName()
	{
		return mstrName;
	}
	
	
	public WorkflowMapModel getWorkflowMapSub()
	{
		return mmapSub;
	}
	
	
	public void insertSubHandler(int iIndex, AHandler handler)
	{
		insertSubHandlers(iIndex, Arrays.asList(handler));
	}
	
	
	/**
	 * Inserts at the index; an index outside the list appends.
	 */
	public void insertSubHandlers(int iIndex, List<AHandler> lst)
	{
		synchronized (mlstSubHandlers)
		{
			// Example: with 3 steps, index 0 puts the new steps first, while 3, -1 or 7 append
			// them after the third; the whole list goes in at one position and keeps its own
			// order.
			mlstSubHandlers.addAll(iIndex >= 0 && iIndex <= mlstSubHandlers.size() ? iIndex : mlstSubHandlers.size(), lst);
		}
		// Fired after the lock is released, so listeners that read the queue do not run while the
		// lock is held.
		fireChanged();
	}
	
	
	@Override
	public boolean isErrorHandler()
	{
		return merrorMode != null;
	}
	
	
	/**
	 * The first step of the queue, null when it is empty.
	 */
	public AHandler nextHandler()
	{
		synchronized (mlstSubHandlers)
		{
			// Only peeks; the step stays in the queue until removeSubHandler takes it out.
			return mlstSubHandlers.isEmpty() ? null : mlstSubHandlers.get(0);
		}
	}
	
	
	public void removeChangeListener(ChangeListener listener)
	{
		mlistenerList.remove(ChangeListener.class, listener);
	}
	
	
	public void removeSubHandler(AHandler handler)
	{
		boolean fRemoved;
		synchronized (mlstSubHandlers)
		{
			// List.remove matches by equals and removes only the first match; a handler not in the
			// queue changes nothing and fires no event.
			fRemoved = mlstSubHandlers.remove(handler);
		}
		if (fRemoved) fireChanged();
	}
	
	
	public void setErrorMode(ErrorMode mode)
	{
		merrorMode = mode;
		fireChanged();
	}
	
	
	public void setWorkflowMap(WorkflowMapModel map)
	{
		// Unlike setErrorMode, this fires no change event.
		mmapSub = map;
	}
	
	
	/**
	 * A copy of the steps, first step first.
	 */
	public List<AHandler> subHandlers()
	{
		synchronized (mlstSubHandlers)
		{
			// A copy, so callers can loop over it without the lock while other threads change the
			// queue.
			return new ArrayList<>(mlstSubHandlers);
		}
	}
	
	
	@Override
	public String toLog()
	{
		StringBuilder sb = new StringBuilder("<ol>");
		for (AHandler handler : subHandlers()) sb.append("<li>").append(handler.toLog()).append("</li>");
		return sb.append("</ol>").toString();
	}
	
	
	/**
	 * The queue as an "itemQueue" element of the document; read back by fromXML.
	 */
	public Element toXML(Document doc) throws IOException
	{
		Element elQueue = doc.createElement("itemQueue");
		elQueue.setAttribute("uid", getUID());
		elQueue.setAttribute("name", mstrName == null ? "" : mstrName);
		// Left out when null, so fromXML can tell a null log path from an empty one with
		// hasAttribute.
		if (mstrMiddleLog != null) elQueue.setAttribute("middleLog", mstrMiddleLog);
		if (merrorMode != null) elQueue.setAttribute("errorMode", merrorMode.getValue());
		if (mitem != null)
		{
			Element elItem = doc.createElement("item");
			// importNode makes a deep copy owned by doc, which appendChild needs when the item's
			// element belongs to another document.
			elItem.appendChild(doc.importNode(mitem.toXML(), true));
			elQueue.appendChild(elItem);
		}
		if (mmapSub != null)
		{
			Element elMap = doc.createElement("workflowMap");
			elMap.appendChild(doc.importNode(mmapSub.toXML(), true));
			elQueue.appendChild(elMap);
		}
		// Only ComponentConnectorPair steps are written; other step types are left out of the XML,
		// so fromXML rebuilds only connector steps.
		for (AHandler handler : subHandlers())
		{
			if (!(handler instanceof ComponentConnectorPair)) continue;
			ComponentConnectorPair ccp = (ComponentConnectorPair) handler;
			Element elCCP = doc.createElement("connector");
			elCCP.setAttribute("uid", ccp.getUID());
			elCCP.setAttribute("componentVIID", ccp.getComponentVIID());
			elCCP.setAttribute("connectorID", ccp.getConnectorID());
			elCCP.setAttribute("componentName", ccp.getName() == null ? "" : ccp.getName());
			elCCP.setAttribute("endName", ccp.getEndName() == null ? "" : ccp.getEndName());
			elQueue.appendChild(elCCP);
		}
		return elQueue;
	}
	
	
	/**
	 * Reads a queue written by toXML.
	 */
	public static ItemQueue fromXML(Element elQueue) throws IOException
	{
		IItemWrapper item = null;
		WorkflowMapModel map = null;
		Element elChild = null;
		
		// firstChild looks at direct children only, so an element of the same name deeper inside
		// the item or map XML is not picked up.
		elChild = firstChild(elQueue, "item");
		if (elChild != null && firstChild(elChild, null) != null) item = ItemWrapperUtil.getItem(firstChild(elChild, null));
		
		ItemQueue queue = new ItemQueue(item, elQueue.getAttribute("name"), elQueue.getAttribute("uid"), 
				elQueue.hasAttribute("middleLog") ? elQueue.getAttribute("middleLog") : null);
		// getAttribute returns an empty string when the attribute is absent, so ErrorMode.parse
		// gets "" for a regular queue.
		queue.merrorMode = ErrorMode.parse(elQueue.getAttribute("errorMode"));
		
		elChild = firstChild(elQueue, "workflowMap");
		if (elChild != null && firstChild(elChild, null) != null)
		{
			map = new WorkflowMapModel();
			map.setXML(firstChild(elChild, null));
			queue.mmapSub = map;
		}
		
		NodeList nl = elQueue.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++)
		{
			if (!(nl.item(i) instanceof Element) || !"connector".equals(nl.item(i).getNodeName())) continue;
			Element elCCP = (Element) nl.item(i);
			// Fields are filled directly, so no change event fires while the queue is built;
			// connector steps keep their document order.
			queue.mlstSubHandlers.add(new ComponentConnectorPair(elCCP.getAttribute("uid"), elCCP.getAttribute("componentVIID"), 
					elCCP.getAttribute("connectorID"), elCCP.getAttribute("componentName"), elCCP.getAttribute("endName")));
		}
		
		return queue;
	}
	
	
	/**
	 * The first child element with the name (any name for null).
	 */
	private static Element firstChild(Element el, String strName)
	{
		for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node instanceof Element && (strName == null || strName.equals(node.getNodeName()))) return (Element) node;
		}
		return null;
	}
}
