/*
 * Binds one input on a transferable setup pane to the layout component that stands for it in the
 * import wizard, and gives the pair a random UID of its own. On construction it writes the input's
 * reference UID and the pane's UID into the layout component's model;
 * TransferUtil.applyTransferChange later uses these to find this input again. The pane, the input
 * and the layout component are held in JavaFX properties created on first access.
 */
package se.obmevo.corbit.client;

import java.util.UUID;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import se.obmevo.core.layout.ILayoutComponentModel;
import se.obmevo.fx.layout.component.ALayoutComponent;

public class TransferableInputNode
{
    public TransferableInputNode(ACorbitTransferableSetupPane<?> pnl, InputNode node,
            ALayoutComponent<? extends ILayoutComponentModel> cmpLayout)
    {
        // The pane, input node and layout component must all be non-null, because their UIDs and
        // models are read here.
        setupPaneProperty().set(pnl);
        nodeProperty().set(node);
        cmpLayout.getLayoutModel().setInputReferenceUID(node.getInputReferenceUID());
        cmpLayout.getLayoutModel().setInputPaneUID(pnl.getPaneUID());
        layoutComponentProperty().set(cmpLayout);
    }
    
    public InputNode getInputNode()
    {
        return (nodeProperty().get());
    }
    
    public ALayoutComponent<? extends ILayoutComponentModel> getLayoutComponent()
    {
        return (layoutComponentProperty().get());
    }
    
    public ACorbitTransferableSetupPane<?> getSetupPane()
    {
        return (setupPaneProperty().get());
    }
    
    public String getUID()
    {
        return (mstrUID);
    }
    
    public ObjectProperty<ALayoutComponent<? extends ILayoutComponentModel>> layoutComponentProperty()
    {
        if (mpropLayoutComponent == null)
            mpropLayoutComponent = new SimpleObjectProperty<>(this, "layout component");
        
        return (mpropLayoutComponent);
    }
    
    public ObjectProperty<InputNode> nodeProperty()
    {
        if (mpropNode == null)
        {
            mpropNode = new SimpleObjectProperty<>(this, "node");
            
            mpropNode.addListener((o, oldV, newV) -> {});
        }
        
        return (mpropNode);
    }
    
    public ObjectProperty<ACorbitTransferableSetupPane<?>> setupPaneProperty()
    {
        if (mpropSetupPane == null)
            mpropSetupPane = new SimpleObjectProperty<>(this, "setup pane");
        
        return (mpropSetupPane);
    }
    
    /**
     * Generated once per instance; TransferUtil.getTransferable looks entries up by this value.
     */
    private String mstrUID = UUID.randomUUID().toString();
    
    private ObjectProperty<InputNode> mpropNode;
    private ObjectProperty<ACorbitTransferableSetupPane<?>> mpropSetupPane;
    private ObjectProperty<ALayoutComponent<? extends ILayoutComponentModel>> mpropLayoutComponent;
}
