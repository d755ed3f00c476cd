/*
 * Curve node drawn between connectors and kept in step with a WorkflowMapLinkModel. Four string
 * properties copy the model's source and destination component VIIDs and connector UIDs. Property
 * listeners write edits back into the model, and java.beans listeners on the model push model
 * changes into the properties. Replacing the model moves those four listeners from the old model
 * to the new one and reloads the copies. The source connector UID doubles as a CSS style class,
 * pseudo classes mark error, ignored and selected links, an error link's visibility follows the
 * global error-handling flag through a fade, and a tooltip text is bound to the four identity
 * strings.
 */
package se.obmevo.corbit.client.workflow.control;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javafx.animation.FadeTransition;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.css.PseudoClass;
import javafx.scene.shape.CubicCurve;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.common.ErrorOutputParser;
import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.corbit.common.WorkflowMapLinkModel;

public class WorkflowMapComponentLink extends CubicCurve implements IWorkflowMapUIComponent {

    // =========================================== CONSTANTS ==============================================
    private static final String DEFAULT_STYLE_CLASS = "station-workflow-component-link";  // basic style class for link (more classes added to style the individual links)

    // ========================================= PSEUDO CLASSES ===========================================
    /** Pseudoclass activated when the station component link is a link to an error output. */
    private static final PseudoClass PSEUDO_CLASS_ERROR_LINK = PseudoClass.getPseudoClass("error-link");
    /** Pseudoclass activated when the station component link is an ignored link. */
    private static final PseudoClass PSEUDO_CLASS_IGNORED = PseudoClass.getPseudoClass("ignored-link");

    // =========================================== PROPERTIES =============================================
    private ObjectProperty<WorkflowMapLinkModel> mpropModel;    // model object for link
    private BooleanProperty mpropSelected;  // selected state of component
    private StringProperty mpropTooltipText;    // tooltip text built from the source and destination properties
    private BooleanProperty mpropErrorLink; // error link
    private BooleanProperty mpropIgnored;   // ignored link
    private FadeTransition mfaderMain;  // fader used when the faded visibility changes
    
    // ============ FIELDS ================================================================================================
    private BooleanProperty mpropFadedVisibility;   // visibility shown through fading in and out
    
    // ...property change listeners
    private PropertyChangeListener mlistenerSourceConnectorUID;
    private PropertyChangeListener mlistenerSourceComponentVIID;
    private PropertyChangeListener mlistenerDestinationConnectorUID;
    private PropertyChangeListener mlistenerDestinationComponentVIID;

    // ..model copy properties
    private StringProperty mpropSourceConnectorUID;
    private StringProperty mpropSourceComponentVIID;
    private StringProperty mpropDestinationConnectorUID;
    private StringProperty mpropDestinationComponentVIID;

    // ============ CONSTRUCTORS ================================================================================================

    public WorkflowMapComponentLink() {
        // The model property already holds a newly constructed model when the listener below is
        // added. That listener therefore runs only for later replacements, and the first model
        // gets no java.beans listeners from it.
        super();

        // style & styleclass
        this.getStyleClass().setAll(DEFAULT_STYLE_CLASS);

        // action: model changes
        stationWorkflowComponentLinkModelProperty().addListener((obs, oldModel, newModel) -> {

            // remove old source uid, if any
            if (oldModel != null) {
                if (oldModel.getSourceConnectorUID().length() > 0) this.getStyleClass().remove(oldModel.getSourceConnectorUID());
                
                // remove property listener from old model
                oldModel.removePropertyChangeListener("sourceConnectorUID", this.getListenerSourceConnectorUID());
                // Removal uses the same cached listener instances that were added, so the old
                // model stops pushing changes into this link's copies.
                oldModel.removePropertyChangeListener("sourceComponentVIID", this.getListenerSourceComponentVIID());
                oldModel.removePropertyChangeListener("destinationConnectorUID", this.getListenerDestinationConnectorUID());
                oldModel.removePropertyChangeListener("destinationComponentVIID", this.getListenerDestinationComponentVIID());
            }
            
            // (re-) set model copy properties
            this.sourceConnectorUIDProperty().set(newModel == null ? "" : newModel.getSourceConnectorUID());
            // At this point getModel() already returns newModel, so each copy listener writes the
            // value back into that same model. With a null model the copies become empty strings
            // and no write happens.
            this.sourceComponentVIIDProperty().set(newModel == null ? "" : newModel.getSourceComponentVIID());
            this.destinationConnectorUIDProperty().set(newModel == null ? "" : newModel.getDestinationConnectorUID());
            this.destinationComponentVIIDProperty().set(newModel == null ? "" : newModel.getDestinationComponentVIID());
            
            if (newModel != null) {

                // add property change listeners to the model
                newModel.addPropertyChangeListener("sourceConnectorUID", this.getListenerSourceConnectorUID());
                newModel.addPropertyChangeListener("sourceComponentVIID", this.getListenerSourceComponentVIID());
                newModel.addPropertyChangeListener("destinationConnectorUID", this.getListenerDestinationConnectorUID());
                newModel.addPropertyChangeListener("destinationComponentVIID", this.getListenerDestinationComponentVIID());
                
                // add styleclass for source outuput uid
                if (newModel.getSourceConnectorUID().length() > 0) this.getStyleClass().add(newModel.getSourceConnectorUID());
            }
        });

        // action: outputuid changes
        this.sourceConnectorUIDProperty().addListener((obs, oldUID, newUID) -> {
            // remove old source uid, if any
            if (oldUID != null) this.getStyleClass().remove(oldUID);

            // add style class for new source output uid
            if (newUID != null) this.getStyleClass().add(newUID);
        });

        // do initial adding of style class if not already done above
        if (this.sourceConnectorUIDProperty().get().length() > 0) this.getStyleClass().add(this.sourceConnectorUIDProperty().get());
    }

    // ============ PROPERTY GETTERS ================================================================================================

    public StringProperty destinationComponentVIIDProperty() {
        // Created on the first call with the current model's value, so a model must be present
        // then. Later edits are written into whichever model is current and are skipped while the
        // model is null.
        if (mpropDestinationComponentVIID == null) {
            mpropDestinationComponentVIID = new SimpleStringProperty(this, "destination component VIID", this.getModel().getDestinationComponentVIID());
            // Round trips between model and copy stop because a JavaFX change listener is not
            // notified when a property is set to a value equal to its current one.
            mpropDestinationComponentVIID.addListener((obs, oldVal, newVal) -> {
                if (this.getModel() != null) this.getModel().setDestinationComponentVIID(newVal);
            });
        }
        return mpropDestinationComponentVIID;
    }
    
    public StringProperty destinationConnectorUIDProperty() {
        // Same pattern as destinationComponentVIIDProperty, applied to the destination connector
        // UID.
        if (mpropDestinationConnectorUID == null) {
            mpropDestinationConnectorUID = new SimpleStringProperty(this, "destination connector UID", this.getModel().getDestinationConnectorUID());
            mpropDestinationConnectorUID.addListener((obs, oldVal, newVal) -> {
                if (this.getModel() != null) this.getModel().setDestinationConnectorUID(newVal);
            });
        }
        return mpropDestinationConnectorUID;
    }
    
    public BooleanProperty errorLinkProperty() {
        if (mpropErrorLink == null) {
            mpropErrorLink = new SimpleBooleanProperty(this, "error link", false);
            mpropErrorLink.addListener((obs, oldVal, newVal) -> {
                WorkflowMapComponentLink.this.pseudoClassStateChanged(PSEUDO_CLASS_ERROR_LINK, newVal);
                
                // An error link shows or hides with the global error-handling flag, and each
                // switch runs the fade. Clearing the error flag unbinds first, because a bound
                // property cannot be set, then forces the link visible.
                if (newVal == true) this.fadedVisibleProperty().bind(CorbitClientUtil.showWorkflowErrorHandlingProperty());
                else {
                    this.fadedVisibleProperty().unbind();
                    this.fadedVisibleProperty().set(true);
                }
            });
        }
        return mpropErrorLink;
    }
    
    public BooleanProperty fadedVisibleProperty() {
        if (mpropFadedVisibility == null) {
            // Starts from the node's current visible flag, so the fade runs only on later changes.
            mpropFadedVisibility = new SimpleBooleanProperty(this, "faded visibility", this.isVisible());
            mpropFadedVisibility.addListener((obs, oldVal, newVal) -> {
                // The running fade is stopped before its direction is set: rate -1 plays it in
                // reverse when the link becomes visible, and rate 1 plays it forward when the link
                // hides.
                this.getFaderMain().stop();
                this.getFaderMain().setRate(newVal ? -1 : 1);
                this.getFaderMain().play();

            });
        }
        return mpropFadedVisibility;
    }
    
    public BooleanProperty ignoredProperty() {
        if (mpropIgnored == null) {
            mpropIgnored = new SimpleBooleanProperty(this, "ignored");
            mpropIgnored.addListener((obs, oldVal, newVal) -> {
                WorkflowMapComponentLink.this.pseudoClassStateChanged(PSEUDO_CLASS_IGNORED, newVal);
            });
        }
        return mpropIgnored;
    }

    public StringProperty sourceComponentVIIDProperty() {
        // Same pattern as destinationComponentVIIDProperty, applied to the source component VIID.
        if (mpropSourceComponentVIID == null) {
            mpropSourceComponentVIID = new SimpleStringProperty(this, "source component VIID", this.getModel().getSourceComponentVIID());
            mpropSourceComponentVIID.addListener((obs, oldVal, newVal) -> {
                if (this.getModel() != null) this.getModel().setSourceComponentVIID(newVal);
            });
        }
        return mpropSourceComponentVIID;
    }
    
    public StringProperty sourceConnectorUIDProperty() {
        // Same pattern, applied to the source connector UID. The constructor's style-class
        // listener creates this copy from the initial model.
        if (mpropSourceConnectorUID == null) {
            mpropSourceConnectorUID = new SimpleStringProperty(this, "source connector UID", this.getModel().getSourceConnectorUID());
            mpropSourceConnectorUID.addListener((obs, oldVal, newVal) -> {
                if (this.getModel() != null) this.getModel().setSourceConnectorUID(newVal);
            });
        }
        return mpropSourceConnectorUID;
    }

    public ObjectProperty<WorkflowMapLinkModel> stationWorkflowComponentLinkModelProperty() {
        // Starts with a newly constructed WorkflowMapLinkModel instead of null, so the copy
        // properties can read their first values from it.
        if (mpropModel == null) mpropModel = new SimpleObjectProperty<>(this, "station workflow component link model", new WorkflowMapLinkModel());
        return mpropModel;
    }

    public StringProperty tooltipTextProperty() {
        if (mpropTooltipText == null) {
            mpropTooltipText = new SimpleStringProperty(this, "tooltip text", "");
            // Bound once on the first call and rebuilt whenever any of the four identity copies
            // changes.
            mpropTooltipText.bind(Bindings.createStringBinding(() -> {

                // Example: source VIID "c1" with connector "o1" and destination VIID "c2" with
                // connector "i1" give a "Source" block with tab-indented c1 and o1 lines, a blank
                // line, then a "Destination" block with c2 and i1.
                final StringBuilder sbInfo = new StringBuilder();
                sbInfo.append("Source\n\tVIID:\t").append(this.getSourceComponentVIID()).append("\n\tConnector:\t").append(this.getSourceConnectorUID());
                sbInfo.append("\n\nDestination\n\tVIID:\t").append(this.getDestinationComponentVIID()).append("\n\tConnector:\t").append(this.getDestinationConnectorUID());

                return sbInfo.toString();

            }, this.sourceConnectorUIDProperty(), this.sourceComponentVIIDProperty(),
                    this.destinationComponentVIIDProperty(), this.destinationConnectorUIDProperty()));
        }
        return mpropTooltipText;
    }

    // ============ 'SHARED WITH MODEL COPY' PROPERTY GETTERS SOURCES ==============================================================

    public String getDestinationComponentVIID() {
        return this.destinationComponentVIIDProperty().get();
    }
    public String getDestinationConnectorUID() {
        return this.destinationConnectorUIDProperty().get();
    }
    protected FadeTransition getFaderMain() {
        // Built once by CorbitClientUtil.createFader for this node and reused, so stopping it in
        // fadedVisibleProperty acts on the same animation that may be playing.
        if (mfaderMain == null) mfaderMain = CorbitClientUtil.createFader(this);
        return mfaderMain;
    }
    private PropertyChangeListener getListenerDestinationComponentVIID() {
        // Each model listener is created once and kept, because removePropertyChangeListener on
        // the old model must receive the same instance that was added. A null new value becomes an
        // empty string.
        if (mlistenerDestinationComponentVIID == null) mlistenerDestinationComponentVIID = new PropertyChangeListener() {

            @Override
            public void propertyChange(final PropertyChangeEvent evt) {
                WorkflowMapComponentLink.this.destinationComponentVIIDProperty().set(evt.getNewValue() == null ? "" : evt.getNewValue().toString());
            }
        };

        return mlistenerDestinationComponentVIID;
    }
    
    private PropertyChangeListener getListenerDestinationConnectorUID() {
        // Same caching and null handling as the destination VIID listener, applied to the
        // destination connector UID.
        if (mlistenerDestinationConnectorUID == null) mlistenerDestinationConnectorUID = new PropertyChangeListener() {

            @Override
            public void propertyChange(final PropertyChangeEvent evt) {
                WorkflowMapComponentLink.this.destinationConnectorUIDProperty().set(evt.getNewValue() == null ? "" : evt.getNewValue().toString());
            }
        };

        return mlistenerDestinationConnectorUID;
    }

    private PropertyChangeListener getListenerSourceComponentVIID() {
        // Same caching and null handling, applied to the source component VIID.
        if (mlistenerSourceComponentVIID == null) mlistenerSourceComponentVIID = new PropertyChangeListener() {

            @Override
            public void propertyChange(final PropertyChangeEvent evt) {
                WorkflowMapComponentLink.this.sourceComponentVIIDProperty().set(evt.getNewValue() == null ? "" : evt.getNewValue().toString());
            }
        };

        return mlistenerSourceComponentVIID;
    }
    private PropertyChangeListener getListenerSourceConnectorUID() {
        if (mlistenerSourceConnectorUID == null) mlistenerSourceConnectorUID = new PropertyChangeListener() {

            @Override
            public void propertyChange(final PropertyChangeEvent evt) {

                // Besides updating the copy, this listener changes the style classes directly: the
                // old value's class is removed before the copy is set, and the new value's class
                // is added after.
                if (evt.getOldValue() != null) WorkflowMapComponentLink.this.getStyleClass().remove(evt.getOldValue().toString());
                WorkflowMapComponentLink.this.sourceConnectorUIDProperty().set(evt.getNewValue() == null ? "" : evt.getNewValue().toString());
                if (evt.getNewValue() != null) WorkflowMapComponentLink.this.getStyleClass().add(evt.getNewValue().toString());
            }
        };

        return mlistenerSourceConnectorUID;
    }

    /**
     * Returns the model object for the link.
     */
    public WorkflowMapLinkModel getModel() {
        return stationWorkflowComponentLinkModelProperty().get();
    }
    
    public String getSourceComponentVIID() {
        return this.sourceComponentVIIDProperty().get();
    }
    
    public String getSourceConnectorUID() {
        return this.sourceConnectorUIDProperty().get();
    }

    // ============ PUBLIC METHODS ==================================================================================================

    @Override
    public String getVIID() {
        // A link reports the VIID of its source component as its own.
        return this.getSourceComponentVIID();
    }
    
    public boolean isIgnored() {
        return ignoredProperty().get();
    }
    
    /**
     * Returns true if the link is connected to the supplied component.
     */
    public boolean isLinkedTo(final IWComponentModel mod) {
        // Returns true when the component's VIID matches either end of the link. Each end is
        // checked against its stored component VIID and against the VIID that
        // ErrorOutputParser.getComponentVIID derives from its connector UID. Checks stop at the
        // first match, and a null component gives false.
        if (mod != null) {
            if (this.getDestinationComponentVIID() != null && this.getDestinationComponentVIID().equals(mod.getVIID())) return true;
            if (this.getDestinationConnectorUID() != null && ErrorOutputParser.getComponentVIID(this.getDestinationConnectorUID()).equals(mod.getVIID())) return true;
            if (this.getSourceComponentVIID() != null && this.getSourceComponentVIID().equals(mod.getVIID())) return true;
            if (this.getSourceConnectorUID() != null && ErrorOutputParser.getComponentVIID(this.getSourceConnectorUID()).equals(mod.getVIID())) return true;
        }
        
        return false;
    }
    
    @Override
    public boolean isSelected(){
        return selectedProperty().get();
    }
    
    @Override
    public void move(final double dDeltaX, final double dDeltaY) {
        // links are not moved directly
    }
    
    public final BooleanProperty selectedProperty() {
        if (mpropSelected == null) {
            mpropSelected = new SimpleBooleanProperty(this, "selected", false);
            // The "selected" pseudo class is refreshed on each invalidation of the flag.
            mpropSelected.addListener(observable -> pseudoClassStateChanged(PseudoClass.getPseudoClass("selected"), isSelected()));
        }
        return mpropSelected;
    }

    public void setDestinationComponentVIID(final String destinationComponentVIID) {
        this.destinationComponentVIIDProperty().set(destinationComponentVIID);
    }
    public void setDestinationConnectorUID(final String destinationConnectorUID) {
        this.destinationConnectorUIDProperty().set(destinationConnectorUID);
    }
    public void setModel(final WorkflowMapLinkModel model) {
        // Setting a different model runs the constructor's model listener, which moves the
        // java.beans listeners and reloads the copies. Setting the same instance again does
        // nothing.
        stationWorkflowComponentLinkModelProperty().set(model);
    }
    
    @Override
    public void setSelected(final boolean fSelected) {
        selectedProperty().set(fSelected);
    }
    
    public void setSourceComponentVIID(final String sourceComponentVIID) {
        this.sourceComponentVIIDProperty().set(sourceComponentVIID);
    }
    public void setSourceConnectorUID(final String sourceOutputUID) {
        this.sourceConnectorUIDProperty().set(sourceOutputUID);
    }
}
