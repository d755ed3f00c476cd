/*
 * Handles mouse and drag-and-drop input for one component view on a workflow map. A mouse press
 * records the scene point and hands selection to the enclosing map view unless this component is
 * already selected, and a double click opens the component's editor. When a drag is detected, each
 * selected component, or with Alt held a new copy of each, is listed by VIID in a drag object on
 * the dragboard, and its start position is stored in mmapOriginDrag. The map view's behavior moves
 * the listed components while the drag runs. If the drop is not accepted, drag-done moves them
 * back or removes the copies, then clears the map.
 */
package se.obmevo.corbit.client.behavior;

import com.sun.javafx.scene.control.behavior.BehaviorBase;
import com.sun.javafx.scene.control.behavior.FocusTraversalInputMap;
import com.sun.javafx.scene.control.inputmap.InputMap;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Parent;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.WorkflowComponentDragObject;
import se.obmevo.corbit.client.workflow.control.WorkflowMapComponentView;
import se.obmevo.corbit.client.workflow.control.WorkflowMapView;

public class StationComponentBehavior extends BehaviorBase<WorkflowMapComponentView>
{	
	// Scene coordinates of the last mouse press on the component.
    private Point2D mpntPress;
    /**
     * Start position of each component being dragged (the copy, not the original, in copy mode),
     * keyed by its view. It is set when a drag is detected and set back to null when the drag is
     * done, so a non-null value means this component started the running drag.
     */
    private Map<WorkflowMapComponentView, Point2D> mmapOriginDrag;
    
    private final InputMap<WorkflowMapComponentView> buttonInputMap;
    

    
    //////////////////////////////////////////////////////////////////////////////
    public StationComponentBehavior(final WorkflowMapComponentView control)
    {
        super(control);
        
        // Create buttonInputMap
        buttonInputMap = createInputMap();
        
        // Keeps the standard focus traversal keys working on the component next to the mouse
        // mappings below.
        addDefaultMapping(buttonInputMap, FocusTraversalInputMap.getFocusTraversalMappings());
        
        // double click edits the component, press handles the selection
        addDefaultMapping(buttonInputMap,
            new InputMap.MouseMapping(MouseEvent.MOUSE_CLICKED, e -> {
            	// Only a double click that is not a popup trigger edits, so a double right click
            	// meant for a context menu does not open the editor.
            	if(e.getClickCount() ==2 && !e.isPopupTrigger()){
            		editControl();
            	} 
            	
            }),
            
            new InputMap.MouseMapping(MouseEvent.MOUSE_PRESSED, e -> {
            	
            	// This point becomes the origin of the drag object, from which the map view's
            	// behavior measures the first drag movement.
            	mpntPress = new Point2D( e.getSceneX()*1.0, e.getSceneY()*1.0 );
            	
            	List<WorkflowMapComponentView> lstSelected =  getView(control).getSelectedDragableComponents();

            	// Pressing a component that is already selected changes nothing, so a
            	// multi-selection stays intact and can be dragged as a whole.
            	if(!lstSelected.contains(control) )
            	{
            		// none of the selected components is clicked -> let the view update the selection
            		getView(control).handleSelection(control, e );
            	}

            }));
        
        control.setOnDragDone(evt -> 
        {
        	// An unaccepted drop means the drag was cancelled or ended outside a drop target, so
        	// the components must not stay where drag-over moved them.
        	if( !evt.isAccepted() && mmapOriginDrag != null )
        	{
        		// canceled or not dropped on the correct drop-target
        		boolean bCopy = evt.getDragboard().getTransferModes().contains( TransferMode.COPY );
        		for( Map.Entry<WorkflowMapComponentView, Point2D> entry : mmapOriginDrag.entrySet() )
        		{
        			WorkflowMapComponentView cmp = entry.getKey();
        			if( bCopy )
        			{
        				// remove the copies created at drag start, through their models, so the
        				// models added with them leave the workflow too
        				WorkflowMapView view = getView( cmp );
        				if( view != null )
        					view.getWorkflowItems().remove( cmp.getComponentModel() );
        			}
        			else
        			{
        				// move the component back to where the drag started
        				cmp.setLocation( entry.getValue().getX(), entry.getValue().getY(), true );
        			}
        		}
        	}
        	
        	// Cleared after every drag, accepted or not, so a later drag-done without a drag from
        	// this component does nothing.
        	mmapOriginDrag= null;
        } );
        
        control.setOnDragDetected( evt ->
        {
        	List<WorkflowMapComponentView> lstSelected =  getView(control).getSelectedDragableComponents();
        	WorkflowMapComponentView cmpToDrag = null;
        	
        	if(lstSelected.size() > 0 )
        	{
	        	// Alt at drag start picks copy mode, and that choice drives both the copying below
	        	// and the undo in drag-done.
	        	Dragboard db = control.startDragAndDrop( evt.isAltDown() ? TransferMode.COPY :  TransferMode.MOVE);
	            final ClipboardContent content = new ClipboardContent();
                final List<String> lstVIID = new ArrayList<>();
                Bounds snapshotBoundsOrig = null;
	        	
                mmapOriginDrag = new HashMap<>();
                
	        	for( WorkflowMapComponentView cmp : lstSelected )
	        	{
	        		// Without Alt the original component itself is dragged.
	        		cmpToDrag = cmp;
	        		
	        		if( evt.isAltDown() )
	        		{
	        			// copy: drag a new component with a copy of the model
	        			cmpToDrag = new WorkflowMapComponentView(); 
	        			try
						{
	        				// Copying the model can throw the reflective and IO exceptions caught
	        				// below. The copy then becomes null and is skipped, so a failed copy
	        				// is left out of the drag.
	        				cmpToDrag.setComponentModel(cmp.getComponentModel().createCopy());
	        				
	        				cmpToDrag.setLocation(cmp.locationXProperty().get(), cmp.locationYProperty().get(), true);
	        				// The copy joins the view at the original's position, so it appears on
	        				// top of the original and moves away from it as the drag goes on.
	        				getView(cmp).UIComponents().add(cmpToDrag);
	        				
	        				// select the copy instead of the original
	        				cmp.setSelected(false);
	        				cmpToDrag.setSelected(true);
	        				
	        				// now bring on top
	        				cmpToDrag.toFront();
						}
	        			catch (InstantiationException | IllegalAccessException | IOException | InvocationTargetException
								| IllegalArgumentException | NoSuchMethodException | SecurityException e)
						{
							e.printStackTrace();
							cmpToDrag = null;
						}
	        			
	        			
	        		}
	        		
	        		if( cmpToDrag == null )
	        			continue;

	            	lstVIID.add( cmpToDrag.getVIID() );
	            	// The recorded position is what drag-done restores, or the key it uses to find
	            	// copies to remove.
	            	mmapOriginDrag.put( cmpToDrag, new Point2D( cmpToDrag.locationXProperty().get(), cmpToDrag.locationYProperty().get() ));
	            	
	            	if(snapshotBoundsOrig == null)
	            	{
	            		// Bounds are taken from the original component, which in copy mode shares
	            		// its location with the copy.
	            		snapshotBoundsOrig = cmp.getBoundsInParent() ;
	            	}
	            	else
	            	{
	            		// union of bounds of all selected components
	            		snapshotBoundsOrig = computeUnion(snapshotBoundsOrig, cmp.getBoundsInParent() );
	            	}
	        	}
	            
	            WorkflowComponentDragObject drag = new WorkflowComponentDragObject(mpntPress);
	            drag.setDraggedVIID( lstVIID );
	            
	            content.put( CorbitClientUtil.DATAFORMAT_WORKFLOW_COMPONENT, drag );
	            db.setContent( content );
	            
	            // An empty drag image is used because the components themselves move on the map
	            // during drag-over.
	            db.setDragView( CorbitClientUtil.getEmptyDragImage());

	            evt.consume();
	            
	            return;
        	}
        });
        
       
    }
    
    /**
     * Smallest box holding both bounds. For example, (0,0,10,10) and (5,5,10,10) give min (0,0)
     * and max (15,15), so the result is (0,0,15,15).
     */
    private Bounds computeUnion( Bounds originalBounds, Bounds newBounds )
    {
    	  double dX = Math.min(originalBounds.getMinX(), newBounds.getMinX());
    	  double dY = Math.min(originalBounds.getMinY(), newBounds.getMinY());
    	  double dW = Math.max(originalBounds.getMaxX(), newBounds.getMaxX())-dX;
    	  double dH = Math.max(originalBounds.getMaxY(), newBounds.getMaxY())-dY;
    	  
    	  return new BoundingBox(dX, dY, dW, dH);
    }
    
    @Override public void dispose()
    {
        super.dispose();
    }
    
    private void editControl()
   {
       final WorkflowMapComponentView cmp = getNode();
       
       cmp.edit();
   }
    
	public InputMap<WorkflowMapComponentView> getInputMap() {
		return buttonInputMap;
	}



	/**
	 * Walks up from the component itself through its parents and returns the first WorkflowMapView
	 * found, or null when none encloses the component.
	 */
	public WorkflowMapView getView( WorkflowMapComponentView cmp )
	{
    	Parent parent = cmp;
    	
    	//find my parent
    	do
    	{
    		if(parent instanceof WorkflowMapView)
    		{
    			return (WorkflowMapView) parent;
    		}
    		
    		parent = parent.getParent();
    		
    	}while( parent != null );
    	
    	return null;

	}


    
}
