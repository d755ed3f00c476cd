/*
 * Output connector of a workflow map box, from which the user drags to start a new link. A drag
 * starts only while no link is attached to the connector. It carries the component VIID, the
 * connector UID and the connector's centre in map coordinates, and shows an empty drag image. The
 * occupied flag is recomputed from the links list on every change, and its listener swaps the
 * "occupied" and "free" style classes.
 */
package se.obmevo.corbit.client.workflow.control;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ListChangeListener;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.WorkflowComponentLinkDragObject;

public class WorkflowMapComponentOutput extends WorkflowMapComponentConnector
{
    private static final String                           DEFAULT_STYLE_CLASS = "output";
    /**
     * Created lazily by occupiedProperty(), so it stays null until the first call to that method
     * or to isOccupied().
     */
    private BooleanProperty                               mpropOccupied;
    
    public WorkflowMapComponentOutput(WorkflowMapComponentView pnlView)
    {
        super(pnlView);
        
        getStyleClass().add(DEFAULT_STYLE_CLASS);
        
        setOnDragDetected(evt ->
        {
            if (isOccupied()) return;
            
            Dragboard db = startDragAndDrop(TransferMode.LINK);
            ClipboardContent content = new ClipboardContent();
            Point2D pnt = getDragPoint();

            content.put(CorbitClientUtil.DATAFORMAT_WCMP_LINK, new WorkflowComponentLinkDragObject(getComponentVIID(), getUID(), pnt.getX(), pnt.getY()));
            db.setContent(content);
            // The empty image keeps a snapshot of the connector from following the pointer during
            // the drag.
            db.setDragView(CorbitClientUtil.getEmptyDragImage());
            evt.consume();
        });
        
        links().addListener(new ListChangeListener<WorkflowMapComponentLink>()
        {
            @Override
            public void onChanged(javafx.collections.ListChangeListener.Change<? extends WorkflowMapComponentLink> c)
            {
                // The flag is recomputed from the whole list, not from the individual change
                // entries: the first link added sets true and removing the last one sets false.
                occupiedProperty().set(!links().isEmpty());
            }
        });
    }
    

    
    /**
     * Returns the center of this connector in the coordinate space of the enclosing WorkflowMapView.
     */
    private Point2D getDragPoint()
    {
        // Starts from the connector's centre: a 20 by 10 connector gives local point (10, 5),
        // which is then moved into its parent's space.
        Point2D point = localToParent(new Point2D(getWidth() / 2, getHeight() / 2));  
        Node node = getParent(); 
        // The loop stops before applying the WorkflowMapView's own transform, so the result is in
        // that view's local space; with no such ancestor it runs to the root and the point ends in
        // scene coordinates.
        while (node != null && !(node instanceof WorkflowMapView))
        {
            point = node.localToParent(point);
            node = node.getParent();
        }
        
        return point;
    }
    
   public boolean isOccupied()
   {
       return occupiedProperty().get();
   }

   public BooleanProperty occupiedProperty()
   {
       if (mpropOccupied == null)
       {
           mpropOccupied = new SimpleBooleanProperty(this, "occupied", false);
           // Both classes are removed before one is added, so only one is present after a change;
           // until the first change neither class is set.
           mpropOccupied.addListener(o ->
           {
               getStyleClass().remove("occupied");
               getStyleClass().remove("free");
               if (isOccupied()) getStyleClass().add("occupied");
               else getStyleClass().add("free");
           });
       }
       return mpropOccupied;
   }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
       return new StringBuilder("Output for VIID: ").append(getComponentVIID()).append(", UID: ").append(getUID()).toString();
    }
}
