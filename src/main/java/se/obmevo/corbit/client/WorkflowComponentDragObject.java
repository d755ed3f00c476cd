/*
 * Records a drag of workflow components (where the drag started, the list of dragged IDs and a
 * random UID) in a form that can be serialized. The origin is exposed as a JavaFX property, which
 * is transient, so every change to it is mirrored into two plain double fields that do get
 * serialized.
 */
package se.obmevo.corbit.client;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Point2D;

public class WorkflowComponentDragObject implements Serializable
{
    public WorkflowComponentDragObject(Point2D pntOrigin)
    {
        setOrigin(pntOrigin.getX(), pntOrigin.getY());
        mstrUID = UUID.randomUUID().toString();
    }
    
    public List<String> getDraggedVIID()
    {
        return (mlstDraggedVIID);
    }
    
    public Point2D getOrigin()
    {
        return (originProperty().get());
    }
    
    public String getUID()
    {
        if (mstrUID == null)
            mstrUID = UUID.randomUUID().toString();
        
        return (mstrUID);
    }
    
    public ObjectProperty<Point2D> originProperty()
    {
        // After deserialization the property is null and is rebuilt here from the stored doubles.
        // In the constructor, an origin of (10, 20) first creates the property at (0, 0) from the
        // unset fields; setting it then fires the listener, which stores 10 and 20.
        if (mpropOrigin == null)
        {
            mpropOrigin = new SimpleObjectProperty<>(this, "original press point",
                            new Point2D(mpntOriginLocationX, mpntOriginLocationY));
            mpropOrigin.addListener((ChangeListener<Point2D>)(o, oldV, newV) -> {
                mpntOriginLocationX = newV.getX();
                mpntOriginLocationY = newV.getY();
            });
        }
        
        return (mpropOrigin);
    }
    
    public void setDraggedVIID(List<String> lst)
    {
        mlstDraggedVIID = lst;
    }
    
    public void setOrigin(double dX, double dY)
    {
        originProperty().set(new Point2D(dX, dY));
    }
    
    private static final long serialVersionUID = 1L;
    
    private String mstrUID;
    
    private List<String> mlstDraggedVIID;
    
    private transient ObjectProperty<Point2D> mpropOrigin;
    private double mpntOriginLocationX;
    private double mpntOriginLocationY;
}
