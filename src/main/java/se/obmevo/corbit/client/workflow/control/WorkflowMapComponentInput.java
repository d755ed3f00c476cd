/*
 * Input connector that marks itself as an error node when it has at least one link and every one
 * of its links is an error link. One shared change listener is registered on the error flag of
 * each added link and removed from each detached link. Link additions, removals and flag changes
 * all recompute the state through updateErrorSetupFromLinks.
 */
package se.obmevo.corbit.client.workflow.control;

import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class WorkflowMapComponentInput extends WorkflowMapComponentConnector {

    // =========================================== CONSTANTS ==============================================
    private static final String DEFAULT_STYLE_CLASS = "input";

    // ============================================ FIELDS ================================================
    
    private ChangeListener<? super Boolean> mlistenerLinkChange;  // listens to error state changes of the connected links
    
    public WorkflowMapComponentInput(final WorkflowMapComponentView view) {
        super(view);

        // style & styleclass
        this.getStyleClass().add(DEFAULT_STYLE_CLASS);

    }

    // ============ PROPERTY GETTERS ================================================================================================
    private ChangeListener<? super Boolean> getListenerLinkChange() {
        // Created once and reused, because removeListener in linksRemoved only detaches the same
        // instance that linksAdded registered.
        if (mlistenerLinkChange == null) mlistenerLinkChange = new ChangeListener<Boolean>() {
            
            @Override
            public void changed(final ObservableValue<? extends Boolean> observable, final Boolean oldValue, final Boolean newValue) {
                updateErrorSetupFromLinks();
            }
        };
        
        return mlistenerLinkChange;
    }

    // ============ PRIVATE / PROTECTED =============================================================================================

    @Override
    protected void linksAdded(final List<? extends WorkflowMapComponentLink> lst) {
        
        for(WorkflowMapComponentLink link : lst) {
            link.errorLinkProperty().addListener(getListenerLinkChange());            
        }
        
        // Recomputed after the listeners are attached, so the new links' current error flags count
        // at once.
        updateErrorSetupFromLinks();
    }
    
    @Override
    protected void linksRemoved(final List<? extends WorkflowMapComponentLink> lst) {
        
        for(WorkflowMapComponentLink link : lst) {
            link.errorLinkProperty().removeListener(getListenerLinkChange());            
        }
        
        updateErrorSetupFromLinks();
    }
    
    /**
     * The result starts true only for a non-empty list and drops to false at the first non-error
     * link. Examples: no links gives false, two error links give true, and one error link plus one
     * normal link give false.
     */
    private void updateErrorSetupFromLinks() {
        
        // update error node status. If we have no links it is not an error node. At least one non-error link will make it not an error node.
        boolean fAllErrorLinks = this.links().isEmpty() == false;
        for(WorkflowMapComponentLink link : this.links()) {
            if (link.errorLinkProperty().get() == false) {
                fAllErrorLinks = false;
                break;
            }
        }
        // Setting the inherited property also toggles the error-node pseudo class in the base
        // connector.
        this.errorNodeProperty().set(fAllErrorLinks);
    }
}
