/*
 * Keeps a process-wide registry, grouped per pane, of inputs on setup panes that can be taken over
 * into the import wizard, and writes values edited there back into imported components. A pane
 * registers its inputs with registerTransferableNode, which wraps each one in a
 * TransferableInputNode that stamps the layout component's model with the input's reference UID.
 * applyTransferChange later uses that UID to find the matching input on a component's setup pane.
 * The map is static, shared by every caller and created on first use.
 */
package se.obmevo.corbit.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TitledPane;

import org.controlsfx.control.ToggleSwitch;

import se.obmevo.corbit.client.layout.model.ACorbitLayoutFTPConnectionModel;
import se.obmevo.corbit.common.AWComponentModel;
import se.obmevo.core.layout.ILayoutComponent;
import se.obmevo.core.layout.ILayoutComponentModel;
import se.obmevo.core.layout.LayoutTextAreaModel;
import se.obmevo.core.layout.LayoutTextFieldModel;
import se.obmevo.core.layout.LayoutToggleSwitchModel;
import se.obmevo.fx.layout.component.ALayoutComponent;

public class TransferUtil
{
    /**
     * Takes a value edited in the import wizard over into an imported component: the component's
     * setup pane shows the model, the input the layout component stands for gets the edited value
     * and the pane writes its inputs back into the model. Inputs the pane does not have are left.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static void applyTransferChange(AWComponentModel mod, ILayoutComponent<?> input)
    {
        AWorkflowComponentSetupPane pnlSetup = CorbitClientUtil.getWComponentManager().getSetupPaneForModel(mod);
        if (pnlSetup == null)
            return;
        // The pane is loaded with the model first so that its inputs hold the component's current
        // values; only the located input is then overwritten, and the write-back at the end keeps
        // the others as they were.
        pnlSetup.setDataModel(mod, mod);
        ILayoutComponentModel modLayout = input.getLayoutModel();
        // The reference UID was written into the layout model when the input was registered, and
        // that ties the wizard component to this input.
        InputNode inputNode = pnlSetup.locateInputReferenceUID(modLayout.getInputReferenceUID());
        Node node = inputNode == null ? null : inputNode.getNode();
        // An input shown inside a titled pane is registered with that pane.
        if (node instanceof TitledPane)
            node = ((TitledPane) node).getContent();
        // Only the first pair of node and model types that matches is applied; any other pairing
        // leaves the input as it was, though the pane still writes back.
        if (node instanceof TextInputControl && modLayout instanceof LayoutTextFieldModel)
            ((TextInputControl) node).setText(((LayoutTextFieldModel) modLayout).getText());
        else if (node instanceof TextInputControl && modLayout instanceof LayoutTextAreaModel)
            ((TextInputControl) node).setText(((LayoutTextAreaModel) modLayout).getText());
        else if (node instanceof ToggleSwitch && modLayout instanceof LayoutToggleSwitchModel)
            ((ToggleSwitch) node).setSelected(((LayoutToggleSwitchModel) modLayout).isSelected());
        else if (node instanceof AFTPConnectionSetupPane && modLayout instanceof ACorbitLayoutFTPConnectionModel)
        {
            ((AFTPConnectionSetupPane) node).setConnectionType(((ACorbitLayoutFTPConnectionModel) modLayout).getConnectionType());
            ((AFTPConnectionSetupPane) node).setServerAddress(((ACorbitLayoutFTPConnectionModel) modLayout).getServerAddressText());
        }
        pnlSetup.updateToDataModel(mod);
    }

    /**
     * Searches the lists of all panes in turn and returns the first entry with the given UID, or
     * null when no registered entry has it.
     */
    public static TransferableInputNode getTransferable(String strUID)
    {
        for (List<TransferableInputNode> lstData : getTransferMap().values())
            for (TransferableInputNode data : lstData)
                if (data.getUID().equals(strUID))
                    return (data);
        
        return (null);
    }
    
    public static Map<ACorbitTransferableSetupPane<?>, List<TransferableInputNode>> getTransferMap()
    {
        if (mmapTransfer == null)
            mmapTransfer = new HashMap<>();
        
        return (mmapTransfer);
    }
    
    /**
     * Creates and stores an empty list the first time a pane is asked for, so callers can add to
     * the result without checking for null.
     */
    public static List<TransferableInputNode> getTransferList(ACorbitTransferableSetupPane<?> pnl)
    {
        List<TransferableInputNode> lst = getTransferMap().get(pnl);
        
        if (lst == null)
        {
            lst = new ArrayList<>();
            getTransferMap().put(pnl, lst);
        }
        
        return (lst);
    }
    
    public static TransferableInputNode registerTransferableNode(ACorbitTransferableSetupPane<?> pnl, Node node,
            String strInputReferenceUID, String strLabel,
            ALayoutComponent<? extends ILayoutComponentModel> cmpLayout)
    {
        TransferableInputNode input = new TransferableInputNode(pnl,
                new InputNode(pnl, node, strInputReferenceUID, strLabel), cmpLayout);
        getTransferList(pnl).add(input);
        
        return (input);
    }
    
    public static void unregisterTransferableNode(TransferableInputNode input)
    {
        List<TransferableInputNode> lst = getTransferList(input.getSetupPane());
        
        if (lst != null)
            lst.remove(input);
    }
    
    private static Map<ACorbitTransferableSetupPane<?>, List<TransferableInputNode>> mmapTransfer;
}
