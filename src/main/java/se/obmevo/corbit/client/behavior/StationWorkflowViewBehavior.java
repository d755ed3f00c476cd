/*
 * Handles keyboard deletion and drag-and-drop on a workflow map view and on the node held in its
 * dropNode property. Dragging a component drag object over them moves every listed component by
 * the pointer's scene movement divided by the zoom. Dragging a link drag object over them draws a
 * line from the link start to the pointer and marks the inputs under the pointer. Dropping
 * components only completes the drag, because they already sit where they were moved, while
 * dropping a link adds a link to each input under the pointer. dispose removes the listener and
 * the drag handlers set here on the view and on its current drop node.
 */
package se.obmevo.corbit.client.behavior;

import com.sun.javafx.PlatformUtil;
import com.sun.javafx.scene.control.behavior.BehaviorBase;
import com.sun.javafx.scene.control.behavior.FocusTraversalInputMap;
import com.sun.javafx.scene.control.inputmap.InputMap;
import com.sun.javafx.scene.control.inputmap.KeyBinding;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.TransferMode;
import javafx.scene.shape.Line;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.WorkflowComponentDragObject;
import se.obmevo.corbit.client.WorkflowComponentLinkDragObject;
import se.obmevo.corbit.client.workflow.control.WorkflowMapComponentInput;
import se.obmevo.corbit.client.workflow.control.WorkflowMapComponentView;
import se.obmevo.corbit.client.workflow.control.WorkflowMapView;

public class StationWorkflowViewBehavior extends BehaviorBase<WorkflowMapView>
{	
	// Scene coordinates of the last handled drag position.
    private Point2D mpntPress;
    /**
     * UID of the drag object seen last. A different UID marks the first drag-over event of a new
     * drag.
     */
    private String mstrDragUID;
    private final InputMap<WorkflowMapView> buttonInputMap;
    /**
     * Kept in a field so dispose can remove the same listener instance.
     */
    private ChangeListener dropNodeListener;

    
    //////////////////////////////////////////////////////////////////////////////
    public StationWorkflowViewBehavior(final WorkflowMapView control)
    {
        super(control);
        
        // Create buttonInputMap
        buttonInputMap = createInputMap();
        
        addDefaultMapping(buttonInputMap, FocusTraversalInputMap.getFocusTraversalMappings());
        
        // Each delete shortcut carries a platform test as its interceptor, so only one of the two
        // applies on a given platform.
        addDefaultMapping(buttonInputMap, 
        	    new InputMap.KeyMapping(new KeyBinding(KeyCode.D).ctrl(), event -> {
    	        control.doDeleteSelected();
        	}, event -> !PlatformUtil.isWindows() ),
        	    new InputMap.KeyMapping(new KeyBinding(KeyCode.BACK_SPACE).meta(), event -> {
            control.doDeleteSelected();
            }, event -> PlatformUtil.isWindows() )
        );

        // drag and drop on the view and on its drop node
        initDnD( control, false );
        
        // Covers a drop node set before construction, while the listener below covers drop nodes
        // set later.
        if( control.dropNodeProperty().get() != null )
        {
        	initDnD( control.dropNodeProperty().get(), true );
        }
        
        dropNodeListener = ( ChangeListener ) (observable, oldValue, newValue) -> {
            if( newValue != null )
            {
            	initDnD( (Node) newValue, true  );
            }
          };
        control.dropNodeProperty().addListener( dropNodeListener );

    }

    
    @Override public void dispose()
    {
        WorkflowMapView control = getNode();
        control.dropNodeProperty().removeListener( dropNodeListener );
        control.setOnDragOver( null );
        control.setOnDragDropped( null );
        if( control.dropNodeProperty().get() != null )
        {
        	control.dropNodeProperty().get().setOnDragOver( null );
        	control.dropNodeProperty().get().setOnDragDropped( null );
        }
        super.dispose();
    }
    
    
	public InputMap<WorkflowMapView> getInputMap() {
		return buttonInputMap;
	}


	
	private void initDnD( Node node, boolean fLinkedDrag )
	{
        node.setOnDragOver( evt ->
        {
        	// An event already consumed by an earlier handler is left alone.
        	if(evt.isConsumed())
        		return;
        	
        	// Workflow Component Drag and Drop
        	if (evt.getDragboard().hasContent(CorbitClientUtil.DATAFORMAT_WORKFLOW_COMPONENT))
        	{
        		// Any mode is accepted so that both copy drags (Alt) and move drags are taken.
        		evt.acceptTransferModes(TransferMode.ANY);
        		
        		moveDragged( evt );

        	    evt.consume();
        	}
        	
        	// Drag Link
        	if (evt.getDragboard().hasContent(CorbitClientUtil.DATAFORMAT_WCMP_LINK))
        	{
        		evt.acceptTransferModes( TransferMode.LINK );
        		
        		// if dragging - draw/move drag curve 
        		Dragboard db = evt.getDragboard();
        		WorkflowComponentLinkDragObject obj = (WorkflowComponentLinkDragObject) db.getContent( CorbitClientUtil.DATAFORMAT_WCMP_LINK );
        		
        		Line curve = new Line();
        		curve.getStyleClass().add("station-workflow-link-drag");
        		curve.setStartX( obj.getX());
        	    curve.setStartY( obj.getY());
        	    // The end uses coordinates local to the node receiving the event, while the start
        	    // comes from the link drag object.
        	    curve.setEndX( evt.getX());
        	    curve.setEndY( evt.getY());

        	    // A new line is built and handed to the view on every drag-over event, so the line
        	    // follows the pointer.
        	    getNode().setDragCurve( curve );
        	    
        	    // highlight the input under the cursor
        	    for( WorkflowMapComponentInput nodeTmp : getNode().getInputNodes() )
        	    {
        	    	// Each input hit-tests the pointer in its own local coordinates, converted
        	    	// from the scene point.
        	    	if(nodeTmp.contains( nodeTmp.sceneToLocal( evt.getSceneX() , evt.getSceneY() ) )  )
        	    	{
        	    		// Adds the class only once, because drag-over fires repeatedly while the
        	    		// pointer stays over the same input.
        	    		if( !nodeTmp.getStyleClass().contains("drag-over") )
        	    		{
        	    			nodeTmp.getStyleClass().add("drag-over");
        	    		}
        	    		
        	    	}
        	    	else
        	    	{
        	    		nodeTmp.getStyleClass().remove("drag-over");
        	    	}
        	    }
        		
	    	    evt.consume();
        	}
        } );

        node.setOnDragDropped( evt ->
        {
        	if(evt.isConsumed())
        	{
        		evt.setDropCompleted( true );	// always consumed by something - assume is done 
        		return;
        	}
        	
        	Dragboard db = evt.getDragboard();
        	boolean success = false;
        	
        	// drag+drop of component
        	if( db.hasContent( CorbitClientUtil.DATAFORMAT_WORKFLOW_COMPONENT ) )
        	{
        		// The components were already moved during drag-over, so accepting the drop is all
        		// that is left. That keeps the component's drag-done from moving them back.
        		success = true;
        		
        		evt.setDropCompleted( success );
                evt.consume();
        	}

        	// drag+drop of a link/curve
        	else if( db.hasContent( CorbitClientUtil.DATAFORMAT_WCMP_LINK ) )
        	{
        		WorkflowComponentLinkDragObject obj = (WorkflowComponentLinkDragObject) db.getContent( CorbitClientUtil.DATAFORMAT_WCMP_LINK );
        		
        	    for( WorkflowMapComponentInput nodeTmp : getNode().getInputNodes() )
        	    {
        	    	// remove drag style
        	    	nodeTmp.getStyleClass().remove("drag-over");
        	    	
 	            	// test current mouse pos for hit
           	    	if(nodeTmp.contains( nodeTmp.sceneToLocal( evt.getSceneX() , evt.getSceneY() ) )  )
 	            	{
           	    		
 	            		// Links the source connector to this input. If several inputs lie under
 	            		// the pointer, each gets a link.
 	            		getNode().addLink( obj.getComponentVIID(), obj.getConnectorUID(), 
 	            										nodeTmp.getComponentVIID(), nodeTmp.getUID() );
 	            		
 	            		success = true;


 	            	}

        	    }
        	    
        		// Stays false when no input was hit, so the drop is reported as not completed.
        		evt.setDropCompleted( success );
                evt.consume();
        	}

        	// Requested after every drop that was not already consumed, including drops with
        	// neither content type.
        	getNode().requestLayout();
        });
}
	
	/**
	 * The mouse is being dragged over the workflow map view and the dragged component views are moved.
	 * Drag+Drop operation is running and not yet resolved (if drop target accepts or not)
	 * 
	 * @param evt the drag over event carrying the dragged components
	 */
	private void moveDragged( DragEvent evt )
	{

	      WorkflowComponentDragObject obj = (WorkflowComponentDragObject) evt.getDragboard().getContent( CorbitClientUtil.DATAFORMAT_WORKFLOW_COMPONENT );
	      
	      // if this is the first event of this drag
	      if( mstrDragUID == null || !mstrDragUID.equals( obj.getUID()) )
	      {
	    	  // A new drag starts from the press point stored in the drag object, not from the
	    	  // previous drag's last position.
	    	  mstrDragUID = obj.getUID();
	    	  mpntPress = obj.getOrigin();
	      }
	      
	      // Scene movement is divided by the zoom to get map units. For example, moving 20 px
	      // right at zoom 2 gives a delta of 10.
	      double dXDelta =  (evt.getSceneX()*1.0 - mpntPress.getX()*1.0) / getNode().zoomProperty().get();
	      double dYDelta =  (evt.getSceneY()*1.0 - mpntPress.getY()*1.0) / getNode().zoomProperty().get();

	      // Remembering the current point makes the next event measure only the movement since
	      // this one, so the deltas add up to the total drag.
	      mpntPress =  new Point2D( evt.getSceneX()*1.0 , evt.getSceneY()*1.0);
	      obj.setOrigin(evt.getSceneX()*1.0, evt.getSceneY()*1.0);
	      
	      WorkflowMapComponentView cmp = null;

	      for( String strVIID  : obj.getDraggedVIID() )
	    	{
	    		// find this component in the Map
	    		cmp = getNode().getUIComponentWithVIID( strVIID );
	    		// Each component listed in the drag object moves by the same delta, so a
	    		// multi-selection keeps its layout.
	    		cmp.move( dXDelta, dYDelta );
	    	}
	       getNode().requestLayout();
	}
	
}
