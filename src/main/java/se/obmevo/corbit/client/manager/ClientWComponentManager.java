/*
 * Keeps the client's set of workflow component models and sorts each added or removed model into a
 * source, filter or action list by its category, with an integer property tracking each list's
 * size. Registered setup panes serve two roles: they create class models for class IDs, and they
 * are copied into one pane instance per model VIID. Components are built from XML by cutting a
 * class ID out of the formatted XML text and reflectively building the class model that accepts
 * it. Listeners held in an EventListenerList are told when components are added, changed or
 * removed.
 */
package se.obmevo.corbit.client.manager;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import javax.swing.event.EventListenerList;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;

import se.obmevo.corbit.client.AClientModelManager;
import se.obmevo.corbit.client.AWorkflowComponentSetupPane;
import se.obmevo.corbit.common.AWComponentModel;
import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.AWorkflowFilterModel;
import se.obmevo.corbit.common.AWorkflowSourceModel;
import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.corbit.common.IWComponentUtil;
import se.obmevo.corbit.common.WComponentManagerListener;
import se.obmevo.util.StringUtil;

public class ClientWComponentManager extends AClientModelManager<IWComponentModel> implements IWComponentUtil {

	/**
	 * Marked transient, so getListenerList recreates it on demand whenever it is null.
	 */
	protected transient EventListenerList mlistenerList = new EventListenerList(); 
	
	private transient ObservableList<AWorkflowComponentSetupPane<?>> mlstSetupPane; 
	/**
	 * Maps a model's VIID to the setup pane instance that getSetupPaneForModel built for that
	 * model.
	 */
	private transient Map<String, AWorkflowComponentSetupPane<?>> mmapSetupPaneModelInstance; 
	/**
	 * Class models, one added per registerClassID call; createWComponent asks each in turn whether
	 * it accepts a class ID and instantiates the runtime class of the first that does.
	 */
	private transient ObservableList<IWComponentModel> mlstClass; 
	private transient ObservableList<AWorkflowSourceModel> mlstSource; 
	private transient ObservableList<AWorkflowFilterModel> mlstFilter; 
	private transient ObservableList<AWorkflowActionModel> mlstAction; 

	/**
	 * Each count is created lazily at 0 and kept equal to its list's size by the listener that the
	 * list accessor attaches.
	 */
	private IntegerProperty mpropSourceCount;
	private IntegerProperty mpropFilterCount;
	private IntegerProperty mpropActionCount; 

	public IntegerProperty actionCountProperty() {
		if(mpropActionCount==null) mpropActionCount = new SimpleIntegerProperty(this, "action count", 0); 
		return mpropActionCount; 
	}
	
	/**
	 * Created on first call; the attached listener copies the list size into actionCountProperty
	 * after every change, so the count can be bound rather than polled.
	 */
	public ObservableList<AWorkflowActionModel> actionList() {
		if(mlstAction==null) {
			mlstAction = FXCollections.observableArrayList(); 
			mlstAction.addListener(new ListChangeListener<IWComponentModel>() {

				@Override
				public void onChanged(javafx.collections.ListChangeListener.Change<? extends IWComponentModel> change) {
					actionCountProperty().set(mlstAction.size());
				}

			}); 
		}
		return mlstAction; 
	}
	
	@Override
	public void addWComponentManagerListener(WComponentManagerListener listener) {
		// Stored under the WComponentManagerListener.class key; the fire methods deliver only to
		// entries with that key.
		getListenerList().add(WComponentManagerListener.class, listener); 
	}

	@Override
	public void close() {
		super.close();
		
		filterList().clear(); 
		actionList().clear(); 
		sourceList().clear();
		getClasses().clear(); 
	}

	/**
	 * Returns null without creating anything if the formatted XML has no "classID"> marker. If
	 * formatting throws, the error is printed and creation goes on with the empty class ID. A
	 * created model is given the element as its XML.
	 */
	public AWComponentModel createWComponent(Element elXML) 
			throws 
				InstantiationException, IllegalAccessException, IllegalArgumentException, 
				InvocationTargetException, NoSuchMethodException, SecurityException 
	{
		AWComponentModel mod = null;
		String strClassID = ""; 
		
		try {
			// The formatted text is searched as plain text, so the ID may be wrapped in raw markup
			// or in escaped &gt;/&lt; entities, both handled below.
			strClassID = StringUtil.formatXML(elXML); 
			
			int iIndex = strClassID.indexOf("\"classID\">"); 
			if(iIndex<0) return null; 
			// Cutting the text at the marker makes the later indexOf calls search from the class
			// ID onward.
			strClassID = strClassID.substring(iIndex);

			int iRawIndex = strClassID.indexOf(">", 0); 
			int iEscapedIndex = strClassID.indexOf("&gt;", 0); 
			// Uses whichever delimiter comes first, raw '>' or escaped '&gt;'. For
			// "classID">Foo</v>, iRawIndex is 9 and the ID is the text from 10 up to '<', which is
			// "Foo".
			if((iEscapedIndex>-1 && iRawIndex>-1 && iRawIndex < iEscapedIndex)||(iEscapedIndex==-1 && iRawIndex>-1)) {
				strClassID = strClassID.substring(iRawIndex+1, strClassID.indexOf("<", iRawIndex)); 
			} else {
				// For escaped text such as "classID"&gt;Foo&lt;, this skips the four characters of
				// &gt; and reads up to the next &lt;, giving Foo.
				strClassID = strClassID.substring(iEscapedIndex+4, strClassID.indexOf("&lt;", iEscapedIndex)); 
			}
		} catch (IllegalArgumentException | TransformerException e) {
			e.printStackTrace();
		}
		mod = createWComponent(strClassID); 
		if(mod!=null) mod.setXML(elXML); 
		
		return mod; 
	}

	/**
	 * The first class model in list order whose canCreateFromClassID accepts the ID wins, and a
	 * new object of its runtime class is built through its public no-argument constructor.
	 * Reflection exceptions reach the caller; when no model matches, a message is printed and null
	 * is returned.
	 */
	public AWComponentModel createWComponent(String strClassID) 
			throws 
			InstantiationException, IllegalAccessException, IllegalArgumentException, 
			InvocationTargetException, NoSuchMethodException, SecurityException {
		AWComponentModel mod = null; 
		
		// Locks on the list object while iterating it.
		synchronized(getClasses()) {
			for(IWComponentModel cls : getClasses()) {
				if(cls.canCreateFromClassID(strClassID)) {
					mod = (AWComponentModel) cls.getClass().getConstructor().newInstance(); 
					break;
				}
			}
		}
		if(mod==null) {
			System.err.println("Can not create station component of class: " + strClassID); 
		}
		
		return mod; 
	}
	
	public IntegerProperty filterCountProperty() {
		if(mpropFilterCount==null) mpropFilterCount = new SimpleIntegerProperty(this, "filter count", 0); 
		return mpropFilterCount; 
	}
	
	/**
	 * Created on first call; the listener keeps filterCountProperty equal to the list size after
	 * every change.
	 */
	public ObservableList<AWorkflowFilterModel> filterList() {
		if(mlstFilter==null)  {
			mlstFilter = FXCollections.observableArrayList(); 
			mlstFilter.addListener(new ListChangeListener<IWComponentModel>() {

				@Override
				public void onChanged(javafx.collections.ListChangeListener.Change<? extends IWComponentModel> change) {
					filterCountProperty().set(mlstFilter.size());
				}
				
			}); 
		}
		return mlstFilter;
	}

	/**
	 * EventListenerList's array alternates class keys and listeners, so the loop steps by two,
	 * with the key at i and the listener at i+1; the same pattern is used by each fire method
	 * below.
	 */
	protected void fireClassAdded(String strClassID) {
		Object[] rglistener = getListenerList().getListenerList(); 
		
		for(int i=0; i<rglistener.length-1; i+=2) {
			if(rglistener[i]==WComponentManagerListener.class) {
				((WComponentManagerListener)rglistener[i+1]).workflowComponentClassAdded(strClassID); 
			}
		}
		rglistener = null;
	}

	protected void fireClassRemoved(String strClassID) {
		Object[] rglistener = getListenerList().getListenerList(); 
		
		for(int i=0; i<rglistener.length-1; i+=2) {
			if(rglistener[i]==WComponentManagerListener.class) {
				((WComponentManagerListener)rglistener[i+1]).workflowComponentClassRemoved(strClassID); 
			}
		}
		rglistener = null;
	}

	protected void fireComponentAdded(IWComponentModel mod) {
		Object[] rglistener = getListenerList().getListenerList(); 
		
		for(int i=0; i<rglistener.length-1; i+=2) {
			if(rglistener[i]==WComponentManagerListener.class) {
				((WComponentManagerListener)rglistener[i+1]).workflowComponentAdded(mod); 
			}
		}
		rglistener = null;
	}
	
	protected void fireComponentChanged(IWComponentModel mod) {
		Object[] rglistener = getListenerList().getListenerList(); 
		
		for(int i=0; i<rglistener.length-1; i+=2) {
			if(rglistener[i]==WComponentManagerListener.class) {
				((WComponentManagerListener)rglistener[i+1]).workflowComponentChanged(mod); 
			}
		}
		rglistener = null;
	}

	protected void fireComponentRemoved(IWComponentModel mod) {
		Object[] rglistener = getListenerList().getListenerList(); 
		
		for(int i=0; i<rglistener.length-1; i+=2) {
			if(rglistener[i]==WComponentManagerListener.class) {
				((WComponentManagerListener)rglistener[i+1]).workflowComponentRemoved(mod); 
			}
		}
		rglistener = null;
	}

	/**
	 * Created lazily; unlike the category lists it has no size listener.
	 */
	public ObservableList<IWComponentModel> getClasses() {
		if(mlstClass==null) {
			mlstClass = FXCollections.observableArrayList(); 
		}
		
		return mlstClass; 
	}
	
	@Override
	protected EventListenerList getListenerList() {
		if(mlistenerList==null) mlistenerList = new EventListenerList(); 
		return mlistenerList;
	}

	/**
	 * A cached pane for the model's VIID is returned as is. Otherwise the first registered pane
	 * whose supported class IDs include the model's class ID is copied through its no-argument
	 * constructor and cached under the VIID. With no matching pane, or a failed construction, null
	 * is returned and nothing is cached, so the next call searches again.
	 */
	public AWorkflowComponentSetupPane<?> getSetupPaneForModel(IWComponentModel mod) {
		AWorkflowComponentSetupPane<?> pnlSetup = null; 
		
		if(!getSetupPaneInstances().containsKey(mod.getVIID())) {
			// Find appropriate setup-pane for the model
			for(AWorkflowComponentSetupPane<?> pnl : getSetupPanes()) {
				if(pnl.getSupportedClassIDs().contains(mod.getClassID())) {
					try {
						pnlSetup = pnl.getClass().getConstructor().newInstance();
						getSetupPaneInstances().put(mod.getVIID(), pnlSetup);
					} catch (InstantiationException | IllegalAccessException | IllegalArgumentException 
							| InvocationTargetException | NoSuchMethodException | SecurityException e) {
					}
					
					break;
				}
			}
		} else {
			pnlSetup = getSetupPaneInstances().get(mod.getVIID());
		}
		
		return pnlSetup; 
	}

	/**
	 * Registration order decides which pane wins when several support the same class ID, both here
	 * and in registerClassID.
	 */
	public ObservableList<AWorkflowComponentSetupPane<?>> getSetupPanes() {
		if(mlstSetupPane==null) {
			mlstSetupPane = FXCollections.observableArrayList(); 
		}
		return mlstSetupPane;
	}

	public Map<String, AWorkflowComponentSetupPane<?>> getSetupPaneInstances() {
		if(mmapSetupPaneModelInstance==null) {
			mmapSetupPaneModelInstance = new HashMap<String, AWorkflowComponentSetupPane<?>>(); 
		}
		return mmapSetupPaneModelInstance;
	}

	@Override
	protected void itemAdded(IWComponentModel mod) {
		super.itemAdded(mod);
		
		switch(mod.getCategory()) {
		case ACTION: 
			actionList().add((AWorkflowActionModel) mod); break;
		case FILTER: 
			filterList().add((AWorkflowFilterModel) mod); break;
		case SOURCE: 
			sourceList().add((AWorkflowSourceModel) mod); break;
		default:
			break;
		}
		
		fireComponentAdded(mod);
	}

	@Override
	protected void itemRemoved(IWComponentModel mod) {
		if(mod==null) return; 
		
		switch(mod.getCategory()) {
		case ACTION: 
			actionList().remove(mod); break;
		case FILTER: 
			filterList().remove(mod); break;
		case SOURCE: 
			sourceList().remove(mod); break;
		default:
			break;
		}

		fireComponentRemoved(mod);
		
		super.itemRemoved(mod);
	}

	/**
	 * Setup panes must already be registered: the first pane supporting the ID creates one class
	 * model, and no pane match means nothing is added. Registering the same ID twice adds a second
	 * model.
	 */
	public void registerClassID(String strClassID) {
		for(AWorkflowComponentSetupPane<?> pnl : getSetupPanes()) {
			if(pnl.getSupportedClassIDs().contains(strClassID)) {
				getClasses().add(pnl.createModel()); 
				break;
			}
		}
	}
	
	public void registerSetupPane(AWorkflowComponentSetupPane<?> pnl) {
		getSetupPanes().add(pnl); 
	}
			
	public void removeWComponentManagerListener(WComponentManagerListener listener) {
		getListenerList().remove(WComponentManagerListener.class, listener); 
	}
	
	public IntegerProperty sourceCountProperty() {
		if(mpropSourceCount==null) mpropSourceCount = new SimpleIntegerProperty(this, "source count", 0); 
		return mpropSourceCount; 
	}

	/**
	 * Created on first call; the listener keeps sourceCountProperty equal to the list size after
	 * every change.
	 */
	public ObservableList<AWorkflowSourceModel> sourceList() {
		if(mlstSource==null) {
			mlstSource = FXCollections.observableArrayList(); 
			mlstSource.addListener(new ListChangeListener<IWComponentModel>() {
				
				@Override
				public void onChanged(javafx.collections.ListChangeListener.Change<? extends IWComponentModel> change) {
					sourceCountProperty().set(mlstSource.size()); 
				}
				
			}); 
		}
		return mlstSource;
	}

	@Override
	protected void dataModelUpdated(IWComponentModel data) {
		super.dataModelUpdated(data);
		fireComponentChanged(data); 
	}
	
}
