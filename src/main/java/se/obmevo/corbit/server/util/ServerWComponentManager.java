/*
 * Keeps the server's registry of workflow component classes and the live list of component
 * instances, and tells registered listeners about changes to both. Adding a class prototype to the
 * class list makes its change listener fire a class-added event and load that class's stored
 * components from the database. Removing a class drops every instance with that class ID.
 * Components enter through updateComponent or loadFromDatabase and leave through removeComponent
 * or removeComponentInternally; the model list's own listener keeps per-category counts and logs
 * them. Per-workflow copies of source models live in a map and are purged when their source
 * component is removed.
 */
package se.obmevo.corbit.server.util;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import javax.swing.event.EventListenerList;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;

import se.obmevo.corbit.common.AWComponentModel;
import se.obmevo.corbit.common.AWorkflowSourceModel;
import se.obmevo.corbit.common.IWComponentLogUtil;
import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.corbit.common.IWComponentUtil;
import se.obmevo.corbit.common.IWorkflowSourceModel;
import se.obmevo.corbit.common.SimpleWorkflowComponentModel;
import se.obmevo.corbit.common.WComponentManagerListener;
import se.obmevo.corbit.common.WorkflowComponentCategoryType;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.wc.action.ServerActionAppleScript;
import se.obmevo.corbit.server.wc.action.ServerActionBackup;
import se.obmevo.corbit.server.wc.action.ServerActionBucket;
import se.obmevo.corbit.server.wc.action.ServerActionCLI;
import se.obmevo.corbit.server.wc.action.ServerActionCargo;
import se.obmevo.corbit.server.wc.action.ServerActionCopy;
import se.obmevo.corbit.server.wc.action.ServerActionDatabase;
import se.obmevo.corbit.server.wc.action.ServerActionDelete;
import se.obmevo.corbit.server.wc.action.ServerActionEmail;
import se.obmevo.corbit.server.wc.action.ServerActionFTP;
import se.obmevo.corbit.server.wc.action.ServerActionForEach;
import se.obmevo.corbit.server.wc.action.ServerActionForEachAsset;
import se.obmevo.corbit.server.wc.action.ServerActionGAM;
import se.obmevo.corbit.server.wc.action.ServerActionIPTC;
import se.obmevo.corbit.server.wc.action.ServerActionImageMagick;
import se.obmevo.corbit.server.wc.action.ServerActionObmevoDisplayAds;
import se.obmevo.corbit.server.wc.action.ServerActionMove;
import se.obmevo.corbit.server.wc.action.ServerActionPDFMerge;
import se.obmevo.corbit.server.wc.action.ServerActionPDFSplit;
import se.obmevo.corbit.server.wc.action.ServerActionPortfolio;
import se.obmevo.corbit.server.wc.action.ServerActionREST;
import se.obmevo.corbit.server.wc.action.ServerActionTextFile;
import se.obmevo.corbit.server.wc.action.ServerActionUnzip;
import se.obmevo.corbit.server.wc.action.ServerActionWait;
import se.obmevo.corbit.server.wc.action.ServerActionXMP;
import se.obmevo.corbit.server.wc.action.ServerActionZip;
import se.obmevo.corbit.server.wc.filter.ServerFilterEmail;
import se.obmevo.corbit.server.wc.filter.ServerFilterFile;
import se.obmevo.corbit.server.wc.filter.ServerFilterFolder;
import se.obmevo.corbit.server.wc.filter.ServerFilterMisc;
import se.obmevo.corbit.server.wc.filter.ServerFilterTimer;
import se.obmevo.corbit.server.wc.source.ServerSourceEmail;
import se.obmevo.corbit.server.wc.source.ServerSourceFTP;
import se.obmevo.corbit.server.wc.source.ServerSourceFolder;
import se.obmevo.corbit.server.wc.source.ServerSourceMultiFolder;
import se.obmevo.corbit.server.wc.source.ServerSourcePortfolioCatalog;
import se.obmevo.corbit.server.wc.source.ServerSourceTimer;
import se.obmevo.util.LogUtil;
import se.obmevo.util.OSUtil;
import se.obmevo.util.StringUtil;

/**
 * Manages the registered workflow component classes and their instances on the server.
 */
public class ServerWComponentManager
	implements IWComponentUtil
{

	/**
	 * Gets the action count property.
	 *
	 * @return
	 */
	public IntegerProperty actionCountProperty()
	{
		// Created lazily with value 0; the model list listener in getModels adds 1 for each ACTION
		// component added and subtracts 1 for each one removed.
		if (mpropActionCount == null) {
			mpropActionCount = new SimpleIntegerProperty(this, "action count", 0);
		}
			return mpropActionCount;
	}


	public void addWComponentManagerListener( WComponentManagerListener listener )
	{
		// EventListenerList stores class and listener pairs; the fire methods below walk these
		// pairs and call only the WComponentManagerListener entries.
		getListenerList().add( WComponentManagerListener.class, listener );
	}


	/**
	 * Builds a component from XML in two passes: a throwaway SimpleWorkflowComponentModel reads
	 * the XML only to learn its class ID, then the first registered class accepting that ID makes
	 * a fresh instance, which receives the same XML. Returns null, after a warning, when no class
	 * matches.
	 */
	public AWComponentModel createWComponent( Element elXML ) 
		throws InstantiationException, IllegalAccessException, InvocationTargetException, 
			IllegalArgumentException, NoSuchMethodException, SecurityException
	{
		AWComponentModel mod = null;
		
		mod = new SimpleWorkflowComponentModel();
		// The XML must be applied before getClassID, which reads the ID from it.
		mod.setXML( elXML );
		mod = createWComponent( mod.getClassID() );
		
		if (mod == null) {
			try {
				// The warning embeds the formatted, HTML-escaped XML; if formatting throws
				// TransformerException, nothing is logged and null is still returned.
				getDelegate().log( 
					Level.WARNING, 
					"Could not create model from <br /><b>" + StringUtil.htmlEscape( StringUtil.formatXML( elXML ) ) + "</b>" );
			} catch ( TransformerException e ) {} // ok to ignore
		} else {
			// Applied a second time because the new instance comes from a no-arg constructor and
			// starts empty.
			mod.setXML( elXML );
		}
		
		return mod;
		
	}


	/**
	 * Scans the registered prototypes in registration order, which init sets as sources, then
	 * filters, then actions, and uses the first one whose canCreateFromClassID accepts the ID.
	 */
	public AWComponentModel createWComponent( String strClassID ) 
		throws InstantiationException, IllegalAccessException, InvocationTargetException, 
		IllegalArgumentException, NoSuchMethodException, SecurityException
	{

		AWComponentModel mod = null;
		
		synchronized ( getClasses() ) {
			for ( IWComponentModel cls : getClasses() ) {
				if ( cls.canCreateFromClassID( strClassID ) ) {
					
					// Creates the instance through the public no-arg constructor of the
					// prototype's runtime class; a class without one makes NoSuchMethodException
					// propagate to the caller.
					mod = (AWComponentModel) cls.getClass().getConstructor().newInstance();
								
				break;
				}
			}
			
			// Stays null when no registered class accepts the ID.
			return mod;

		}

	}


	/**
	 * Makes a copy of a source model for one workflow and stores it under the key workflowVCID +
	 * "-" + sourceVCID, so workflow "W1" and source "S7" give "W1-S7". A second call with the same
	 * pair replaces the earlier copy. If createCopy throws, the stack trace is printed and null is
	 * returned.
	 */
	public IWorkflowSourceModel createWorkflowSourceCopy( String strWorkflowVCID, AWorkflowSourceModel mod )
	{

		AWorkflowSourceModel modCopy = null;
		
		try {

			// Read before copying so the copy can be given the same VCID; fireComponentRemoved
			// relies on this to find the copies of a removed source.
			String strVCID = mod.getVCID();
			
			modCopy = mod.createCopy();
			// the VCID should always be the same
			modCopy.setVCID( strVCID );
				
			
			// The map holds only these copies; the component list in getModels is not touched.
			getWorkflowSourceInstances().put( strWorkflowVCID + "-" + modCopy.getVCID(), modCopy );
			
		} catch (InstantiationException | 
				IllegalAccessException | 
				IllegalArgumentException | 
				InvocationTargetException | 
				NoSuchMethodException | 
				SecurityException | 
				IOException e) {
			
			e.printStackTrace();
			
		}

		
		return modCopy;

	}


	/**
	 * Gets the filter count property.
	 *
	 * @return
	 */
	public IntegerProperty filterCountProperty()
	{
		// Created lazily with value 0 and kept in step with FILTER components by the model list
		// listener.
		if (mpropFilterCount == null) {
			mpropFilterCount = new SimpleIntegerProperty(this, "filter count", 0);
		}
		return mpropFilterCount;
	}



	/**
	 * Fires the class added event.
	 *
	 * @param strClassID
	 */
	protected void fireClassAdded( String strClassID )
	{
		// EventListenerList.getListenerList returns alternating class and listener entries, so
		// even indices hold classes and odd ones the matching listener. The bound length - 1 keeps
		// i + 1 inside the array. Listeners are called in array order on the calling thread.
		Object[] rglistener = getListenerList().getListenerList();
		for ( int i = 0; i < rglistener.length - 1; i += 2 ) {
			if ( rglistener[i] == WComponentManagerListener.class ) {
				((WComponentManagerListener)rglistener[i+1]).workflowComponentClassAdded( strClassID );
			}
		}
		
		rglistener = null;

	}



	/**
	 * Fires the class removed event.
	 *
	 * @param strClassID
	 */
	protected void fireClassRemoved( String strClassID )
	{

		// Same pair walk as fireClassAdded; the class list listener calls this once for each
		// removed class, before that class's components are removed.
		Object[] rglistener = getListenerList().getListenerList();
		for ( int i = 0; i < rglistener.length - 1; i += 2 ) {
			if ( rglistener[i] == WComponentManagerListener.class ) {
				((WComponentManagerListener)rglistener[i+1]).workflowComponentClassRemoved( strClassID );
			}
		}
		
		rglistener = null;

	}


	/**
	 * Fires the component added event.
	 *
	 * @param mod
	 */
	protected void fireComponentAdded( IWComponentModel  mod )
	{

		// Same pair walk; updateComponentInternally calls this after the new model is already in
		// the list.
		Object[] rglistener = getListenerList().getListenerList();
		for ( int i = 0; i < rglistener.length - 1; i += 2 ) {
			if ( rglistener[i] == WComponentManagerListener.class ) {
				((WComponentManagerListener)rglistener[i+1]).workflowComponentAdded( mod );
			}
		}
		
		rglistener = null;

	}



	/**
	 * Fires the component changed event.
	 *
	 * @param mod
	 */
	protected void fireComponentChanged( IWComponentModel mod )
	{

		// Called after the existing model has taken the new XML, so listeners receive the in-list
		// object, not the incoming one.
		Object[] rglistener = getListenerList().getListenerList();
		for ( int i = 0; i < rglistener.length - 1; i += 2 ) {
			if ( rglistener[i] == WComponentManagerListener.class ) {
				((WComponentManagerListener)rglistener[i+1]).workflowComponentChanged( mod );
			}
		}
		
		rglistener = null;

	}



	/**
	 * Fires the component removed event
	 *
	 * @param mod
	 */
	protected void fireComponentRemoved( IWComponentModel  mod )
	{
		
		// if we remove source, remove all instances as well
		List< String > lstRemove = new ArrayList< >();
		// Before notifying anyone, a removed source also drops every workflow copy in the instance
		// map whose VCID matches. Other categories leave the map unchanged.
		AWorkflowSourceModel modSourceT = null;
		
		if ( mod instanceof AWorkflowSourceModel ) {
			
			for ( String strKey : getWorkflowSourceInstances().keySet() ) {
				modSourceT = getWorkflowSourceInstances().get( strKey );
				// Copies keep the VCID of their source, which createWorkflowSourceCopy sets, so
				// this matches every workflow's copy of the removed source.
				if ( mod.getVCID().equals( modSourceT.getVCID() ) ) {
					lstRemove.add( strKey );
				}
			} // for all entries of the source model hash
		
		} // if the source is removed
		
		// Keys are deleted only after the scan, because removing from the HashMap while iterating
		// its key set would throw ConcurrentModificationException.
		for ( String strKey : lstRemove ) {
			getWorkflowSourceInstances().remove( strKey );
		}
		
		
		// Listeners are notified only after the copies are gone, so they never see stale instances
		// for this source.
		Object[] rglistener = getListenerList().getListenerList();
		for ( int i = 0; i < rglistener.length - 1; i += 2 ) {
			if ( rglistener[i] == WComponentManagerListener.class ) {
				((WComponentManagerListener)rglistener[i+1]).workflowComponentRemoved( mod );
			}
		}
		
		rglistener = null;

	}


	/**
	 * Gets the classes.
	 *
	 * @return
	 */
	public ObservableList<IWComponentModel> getClasses()
	{

		// The class list and its listener are created once, on first access. From then on, every
		// add or remove on the list drives class events, database loading and instance cleanup.
		if ( mlstClass == null ) {
			mlstClass = FXCollections.observableArrayList();
			mlstClass.addListener( new ListChangeListener< IWComponentModel >() {

				public void onChanged( javafx.collections.ListChangeListener.Change< ? extends IWComponentModel> c )
				{
					// VCIDs to delete are gathered across all change batches and removed only
					// after the loop. This keeps the model list from changing while its entries
					// are being read here.
					List< String > lstDelete = new ArrayList< String >();
					
					while ( c.next() ) {
						
						for ( IWComponentModel cls : c.getRemoved() ) {
							// collect all components that belong to this class
							for ( IWComponentModel mod : ServerWComponentManager.this.getModels() ) {
								// Matching uses only the prototype's getClassID, compared against
								// each component's class ID.
								if ( mod.getClassID().equals( cls.getClassID() ) ) {
									lstDelete.add( mod.getVCID() );
								}
							}
							ServerWComponentManager.this.fireClassRemoved( cls.getClassID() );
						}
						
						// The class-added event fires before loading. Listeners therefore learn of
						// the class before its components arrive through component-added events.
						for ( IWComponentModel cls : c.getAddedSubList() ) {
							ServerWComponentManager.this.fireClassAdded( cls.getClassID() );
							// now see if there are any components of this class
							// to load
							ServerWComponentManager.this.loadFromDatabase( cls );
						}
					} // while changes in the class list
					
					for ( String strVCID : lstDelete ) {
						// Each removal fires a component-removed event. A VCID no longer present
						// only produces a warning.
						ServerWComponentManager.this.removeComponentInternally( strVCID );
					}
					
				}

			} );
		}
		return mlstClass;
	} // getClasses


	/**
	 * Gets the models.
	 *
	 * @return
	 */
	public ObservableList<IWComponentModel> getModels()
	{

		// The listener moves the three count properties by -1 for each removed component and +1
		// for each added one, according to category. For example, adding two actions and removing
		// one filter in a single change raises the action count by 2 and lowers the filter count
		// by 1. Categories outside the three cases leave all counts unchanged.
		if (mlstComponent == null) {
			mlstComponent = FXCollections.observableArrayList();
			mlstComponent.addListener( new ListChangeListener< IWComponentModel >() {

				public void onChanged( javafx.collections.ListChangeListener.Change< ? extends IWComponentModel> c )
				{
					while (c.next()) {
						for (IWComponentModel mod : c.getRemoved() ) {
							switch (mod.getCategory()) {
								case ACTION:
									actionCountProperty().set( actionCountProperty().get() - 1 );
									break;
								case FILTER:
									filterCountProperty().set( filterCountProperty().get() - 1 );
									break;
								case SOURCE:
									sourceCountProperty().set( sourceCountProperty().get() - 1 );
										break;
							}
						}
						for ( IWComponentModel mod : c.getAddedSubList() ) {
							switch (mod.getCategory()) {
								case ACTION:
									actionCountProperty().set( actionCountProperty().get() + 1 );
									break;
								case FILTER:
									filterCountProperty().set( filterCountProperty().get() + 1 );
									break;
								case SOURCE:
									sourceCountProperty().set( sourceCountProperty().get() + 1 );
										break;
							}
						}
					} // while changes in the list

					// After all batches are counted, the current totals are logged once per change
					// notification as a small HTML table.
					StringBuffer str = new StringBuffer();
					str.append( "<table border=1 cellpadding=4 cellspacing=0>" );
					str.append( "<tr><td valign=top style=\"background: #d496d3;\">Source</td>" )
					.append( "<td valign=top>" ).append( sourceCountProperty().get() ).append( "</td></tr>" );
					str.append( "<tr><td valign=top style=\"background: #d496d3;\">Filter</td>" )
					.append( "<td valign=top>" ).append( filterCountProperty().get() ).append( "</td></tr>" );
					str.append( "<tr><td valign=top style=\"background: #d496d3;\">Action</td>" )
					.append( "<td valign=top>" ).append( actionCountProperty().get() ).append( "</td></tr>" );
					str.append( "</table>" ); 
				
					getDelegate().log( Level.INFO, "Number of components " + str.toString() );
					str = null;

				}

			} );
		}
		return mlstComponent;

	}


	/**
	 * Gets the delegate.
	 * 
	 * @return the delegate
	 */
	public ServerManagerDelegate getDelegate()
	{
		// Never null unless someone sets the property to null, because the property starts with a
		// default delegate.
		return serverManagerDelegateProperty().get();
	}

	/**
	 * Gets the listenerList.
	 * 
	 * @return the listenerList
	 */
	protected EventListenerList getListenerList()
	{
		// The field initializer already creates the list, so this only replaces it if the field
		// has been set to null.
		if ( mlistenerList == null ) {
			mlistenerList = new EventListenerList();
		}
		return mlistenerList;
	}


	/**
	 * Gets the logUtils.
	 * 
	 * @return the logUtils
	 */
	private Map< String, IWComponentLogUtil > getLogUtils()
	{
		// Created lazily; uninit calls cleanup on each entry and then clears the map.
		if ( mmapLogUtil == null ) {
			mmapLogUtil = new HashMap< String, IWComponentLogUtil >();
		}
		return mmapLogUtil;
	}


	/**
	 * Gets the model with VCID
	 *
	 * @param strVCID
	 * @return
	 */
	public IWComponentModel getModelWithVCID( String strVCID )
	{
		// Linear scan under the model list's lock; returns the first model with an equal VCID, or
		// null. A null argument never matches.
		IWComponentModel mod = null;
		
		synchronized ( getModels() ) {
			for ( IWComponentModel modT : getModels() ) {
				if ( modT.getVCID().equals( strVCID ) ) {
					mod = modT;
					break;
				}
			}
		}
		
		return mod;

	}



	/**
	 * Gets the mmapWorkflowSourceInstance.
	 *
	 * @return
	 */
	private Map< String, AWorkflowSourceModel > getWorkflowSourceInstances()
	{
		// Created lazily; keys follow the workflowVCID-sourceVCID format written by
		// createWorkflowSourceCopy.
		if ( mmapWorkflowSourceInstance == null ) {
			mmapWorkflowSourceInstance = new HashMap< String, AWorkflowSourceModel >();
		}

		return mmapWorkflowSourceInstance;
	}

	/**
	 * Each registration goes through the static registerClass, so it adds to the manager held by
	 * CorbitServer. Because every add fires the class list listener, each class's stored
	 * components are loaded from the database as soon as it is registered. The registration order
	 * also sets the lookup priority in createWComponent.
	 */
	public void init()
	{
		
		// register all known classes for business logic
		
		// register all source classes first
		registerClass( new ServerSourceEmail() );
		registerClass( new ServerSourceFolder() );
		registerClass( new ServerSourceFTP() );
		registerClass( new ServerSourceMultiFolder() );
		registerClass( new ServerSourcePortfolioCatalog() );
		registerClass( new ServerSourceTimer() );
		
		// register all filter classes
		registerClass( new ServerFilterEmail() );
		registerClass( new ServerFilterFile() );
		registerClass( new ServerFilterFolder() );
		registerClass( new ServerFilterMisc() );
		registerClass( new ServerFilterTimer() );
		
		// register all action classes
		if ( OSUtil.isMacOSX() ) {
			// The AppleScript action is registered only when running on macOS.
			registerClass( new ServerActionAppleScript() );
		}
		registerClass( new ServerActionBackup() );
		registerClass( new ServerActionBucket() );
		registerClass( new ServerActionCargo() );
		registerClass( new ServerActionCLI() );
		registerClass( new ServerActionCopy() );
		registerClass( new ServerActionDatabase() );
		registerClass( new ServerActionDelete() );
		registerClass( new ServerActionEmail() );
		registerClass( new ServerActionForEach() );
		registerClass( new ServerActionForEachAsset() );
		registerClass( new ServerActionFTP() );
		registerClass( new ServerActionGAM() );
		registerClass( new ServerActionImageMagick() );
		registerClass( new ServerActionIPTC() );
		registerClass( new ServerActionObmevoDisplayAds() );
		registerClass( new ServerActionMove() );
		registerClass( new ServerActionPDFMerge() );
		registerClass( new ServerActionPDFSplit() );
		registerClass( new ServerActionPortfolio() );
		registerClass( new ServerActionREST() );
		registerClass( new ServerActionTextFile() );
		registerClass( new ServerActionUnzip() );
		registerClass( new ServerActionWait() );
		registerClass( new ServerActionXMP() );
		registerClass( new ServerActionZip() );
		
	}


	/**
	 * Loads all components of class cls from database.
	 *
	 * @param cls
	 */
	protected void loadFromDatabase( IWComponentModel cls )
	{
		List< IWComponentModel > lstMod = null;
		
		// Queries the database handler once for all supported class IDs of the prototype. Any
		// exception is logged as SEVERE, and loading continues with no components.
		getDelegate().log( Level.FINE, "Loading all instances of classes [", 
			StringUtil.join(cls.getSupportedClassIDs(), ", " ), "] from database" );

		try {

			lstMod = CorbitServer.getDBServer().getHandlerWComponent().getComponents(
			null, null, cls.getSupportedClassIDs(), true
		);

			getDelegate().log( Level.FINE, "Components of class [", 
				StringUtil.join( cls.getSupportedClassIDs(), ", " ), "]  loaded from database: #" + lstMod.size() );

		} catch ( Exception e ) {
				getDelegate().log( Level.SEVERE, "Components of class [", 
					StringUtil.join(cls.getSupportedClassIDs(), ", " ), "]  could not be loaded from database", e );
		}
			
		// all components been loaded, update local list
		int iM = lstMod == null ? 0 : lstMod.size(); 
		// The count is 0 when the query failed, so nothing is added in that case.
		for (int i = 0; i < iM; i++) {
			
			try {
				// Each model goes through updateComponent with saving turned off and "init" as the
				// user VCID, so it is checked and added (or merged by VCID) but not written back.
				// A failure is logged and the remaining models still load.
				updateComponent( lstMod.get( i ), "init", false, getDelegate().getLogger(), getDelegate().getLoggerID() );
			} catch ( SQLException | TransformerException | IOException e ) {
				getDelegate().log( Level.SEVERE, 
					"Could not initiate workflow component model: " + lstMod.get( i ).toHTMLString(), e );
			}
			
		} // for all models

		lstMod = null;

	}


	public static void registerClass( IWComponentModel cls )
	{
		
		// Forwards to the manager instance that CorbitServer returns, not to any particular
		// receiver.
		CorbitServer.getWComponentManager().registerClassImpl( cls );

	}


	public void registerClassImpl( IWComponentModel cls )
	{
		// There is no duplicate check: registering the same class twice adds a second entry and
		// loads its components again.
		getClasses().add( cls );

	}



	/**
	 * Removes the component and informs all registered listeners.
	 *
	 * @param strVCID
	 * @param strUserVCID
	 * @return
	 */
	public IWComponentModel removeComponent( String strVCID, String strUserVCID )
		throws SQLException, TransformerException, IOException
	{

		// The in-memory list changes only when the database handler reports the delete as
		// successful; otherwise null is returned.
		if ( CorbitServer.getDBServer().getHandlerWComponent().deleteComponent( strVCID, strUserVCID ) ) {
			return removeComponentInternally( strVCID );
		}

		return null;

	}


	/**
	 * Removes an existing workflow component.
	 *
	 * @param strVCID
	 */
	protected IWComponentModel removeComponentInternally( String strVCID )
	{

		// Holds the model list lock while it finds the first model with the VCID, removes it, and
		// fires the removal. The removal also purges that source's workflow copies.
		synchronized (getModels()) {

			for (IWComponentModel modTmp : getModels()) {
				
				if ( modTmp.getVCID().equals( strVCID ) ) {
					getModels().remove( modTmp );
					fireComponentRemoved( modTmp );
					
					// Returning right after the remove stops the for-each over a list that was
					// just changed, which would otherwise throw ConcurrentModificationException.
					return modTmp;
				}
				
			}

		} // synchronized


		// Reached only when no model has the VCID.
		getDelegate().log( Level.WARNING, "Removal of component with VCID ", strVCID, " failed. No component found!" );
		
		return null;

	}


	public void removeWComponentManagerListener( WComponentManagerListener listener )
	{
		getListenerList().remove( WComponentManagerListener.class, listener );
	}



	/**
	 * Gets the server manager delegate property.
	 *
	 * @return
	 */
	public ObjectProperty< ServerManagerDelegate > serverManagerDelegateProperty()
	{

		// Created lazily with a default ServerManagerDelegate named "workflow-component", which is
		// what getDelegate logs through.
		if ( mpropServerManagerDelegate == null ) {
			mpropServerManagerDelegate = new SimpleObjectProperty< ServerManagerDelegate >( 
				this, "server manager delegate", new ServerManagerDelegate( "workflow-component" ) );
		}

		return mpropServerManagerDelegate;
		
	}


	/**
	 * Gets the source count property.
	 *
	 * @return
	 */
	public IntegerProperty sourceCountProperty()
	{
		// Created lazily with value 0 and kept in step with SOURCE components by the model list
		// listener.
		if (mpropSourceCount == null) {
			mpropSourceCount = new SimpleIntegerProperty(this, "source count", 0);
		}
		return mpropSourceCount;
	}



	/**
	 * Clearing the class list fires its listener for every registered class. That listener removes
	 * all their components and fires the class-removed and component-removed events before the log
	 * utilities are cleaned up.
	 */
	public void uninit()
	{
		// prepare for shutdown
		
		getClasses().clear();
		
		for ( String strID : getLogUtils().keySet() )
		{
			getLogUtils().get( strID ).cleanup();
		}
		
		
		getLogUtils().clear();
		
	}


	/**
	 * Updates a workflow model.
	 *
	 * @param mod
	 * @param strUserVCID
	 * @param fSaveToBackend
	 * @param logger
	 * @param strLogID
	 * @return
	 */
	public IWComponentModel updateComponent( IWComponentModel mod, String strUserVCID, boolean fSaveToBackend,
		Logger logger, String strLogID ) throws SQLException, TransformerException, IOException
	{
		
		// checkModelProperties runs before any save. When saving is on, the object returned by
		// saveComponent replaces the argument both for the in-memory update and as the return
		// value.
		IWComponentModel modSaved = mod;
		
		modSaved.checkModelProperties();
		
		if ( fSaveToBackend ) {
			modSaved = CorbitServer.getDBServer().getHandlerWComponent().saveComponent( modSaved, strUserVCID, logger, strLogID );
		}
		
		// Merges the model into the list by VCID, or appends it if the VCID is new.
		updateComponentInternally( modSaved );
	
		return modSaved;

	}


	/**
	 * Updates an existing workflow model internally.
	 *
	 * @param mod
	 */
	protected void updateComponentInternally( IWComponentModel mod )
	{
		
		// An existing model with the same VCID is updated in place, so other holders of that
		// object see the new values. For example, an incoming VCID "A" already in the list makes
		// the stored "A" take the incoming XML and fires a change event. A VCID "B" not yet
		// present is appended and fires an add event.
		boolean fExists = false;
		
		synchronized ( getModels() ) {
			
			for ( IWComponentModel modTmp : getModels() ) {
				// find it
				if ( modTmp.getVCID().equals( mod.getVCID()) ) {
					fExists = true;
					// now copy all attributes from the updated model
					
					try {
						
						// Values move through an XML round trip, so only what toXML writes and
						// setXML reads is carried over.
						modTmp.setXML( mod.toXML() );
						
						getDelegate().log( Level.INFO, 
							LogUtil.wrapCollapsible( 
							"Updates [" + modTmp.getCategory().getCategory() + "] <b>" + mod.getName() + "</b>", 	
							mod.toHTMLString() 
							)
						);

						// Logs the in-list model after the update, next to the incoming one, for
						// comparison.
						getDelegate().log( Level.INFO, 
							LogUtil.wrapCollapsible( 
							"Updates COMPARE [" + modTmp.getCategory().getCategory() + "] <b>" + modTmp.getName() + "</b>", 	
							modTmp.toHTMLString() 
							)
						);

						
					} catch ( IOException e ) {
						// A failed copy is only logged; the change event below still fires for the
						// unchanged model.
						getDelegate().log( Level.SEVERE, 
							LogUtil.wrapCollapsible( 
							"Could not update [" + mod.getCategory().getCategory() + "] <b>" + mod.getName() + "</b>", 	
							mod.toHTMLString() ), e 
						);
					}
					
					// The loop stops at the first match, so only one model per VCID is ever
					// updated.
					fireComponentChanged( modTmp );
					
					break;
				} // same model
				
			} // for all models
		
			
			// was not found, so this is now a new component
			if ( !fExists ) {

				getDelegate().log( Level.INFO, 
					LogUtil.wrapCollapsible( 
						"Adds [" + mod.getCategory().getCategory() + "] <b>" + mod.getName() + "</b>", 
						mod.toHTMLString() 
					)
				);

				// Added before the event fires, so listeners find the model in the list. The add
				// also moves the category count and logs the totals.
				getModels().add( mod );
				fireComponentAdded( mod );

			}

			
			// if the updating component is a source, restart it in all workflows using it
			if ( mod.getCategory() == WorkflowComponentCategoryType.SOURCE ) 
			{
				// is running then restart
				if ( CorbitServer.getSourceUtil().isActive( (IWorkflowSourceModel) mod ) ) {
					// Applies to sources both new and updated. The active check and the restart
					// use the incoming object, not the in-list model, and they run while the model
					// list lock is still held.
					getDelegate().log( Level.FINER, "Source will restart in all workflows" );
					CorbitServer.getSourceUtil().restartSource( null, (IWorkflowSourceModel) mod );
				}
				else 
				{
					// An inactive source is only logged, and no restart is started.
					getDelegate().log( Level.FINER, "Source is not active, no restart needed" );
				}
					
			} // if the component is a source
			
		} // synchronized to prevent concurrent access
		
	}


	/**
	 * The registered listeners.
	 */
	protected transient EventListenerList mlistenerList = new EventListenerList();
	
	
	/**
	 * The mpropServerManagerDelegate. Logger for all logging output
	 */
	private ObjectProperty< ServerManagerDelegate > mpropServerManagerDelegate;

	/**
	 * The mlstComponent. Stores all components.
	 */
	private ObservableList< IWComponentModel > mlstComponent;

	/**
	 * The mmapWorkflowSourceInstance. Stores all source instances assigned to a
	 * workflow.
	 * 
	 * The key is on the format WorkflowVCID-ModelVCID.
	 */
	private Map< String, AWorkflowSourceModel > mmapWorkflowSourceInstance;

	/**
	 * The mpropSourceCount.
	 */
	private IntegerProperty mpropSourceCount;
	
	
	/**
	 * The mpropFilterCount.
	 */
	private IntegerProperty mpropFilterCount;
	

	/**
	 * The mpropActionCount.
	 */
	private IntegerProperty mpropActionCount;
	

	/**
	 * The class models available
	 */
	private ObservableList< IWComponentModel > mlstClass;
	
	/**
	 * The loghandler of all data processors
	 */
	private Map< String, IWComponentLogUtil > mmapLogUtil;


}
