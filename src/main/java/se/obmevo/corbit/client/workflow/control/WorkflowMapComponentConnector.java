/*
 * Base node for a connection point on a workflow map component. It keeps identity strings
 * (component VIID and UID), a title, setup XML, an ignored flag and an error-node flag as lazily
 * created JavaFX properties. It also exposes an attach point in map coordinates that follows the
 * owning view. The constructor listens to the observable link list and passes each added or
 * removed batch to the linksAdded and linksRemoved hooks. Equality and hashing use only the VIID
 * and UID pair, so connectors are matched by those strings rather than by node instance. The view
 * must be set before either attach coordinate is first requested.
 */
package se.obmevo.corbit.client.workflow.control;

import java.util.List;
import java.util.Objects;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.geometry.Side;
import javafx.scene.layout.StackPane;

import se.obmevo.corbit.client.CorbitClientUtil;

public abstract class WorkflowMapComponentConnector extends StackPane {

    // ========================================= PSEUDO CLASSES ===========================================
    /** Pseudoclass activated when the connector is an error node. */
    private static final PseudoClass PSEUDO_CLASS_ERROR_NODE = PseudoClass.getPseudoClass("error-node");

    // =========================================== CONSTANTS ==============================================
    private static final String DEFAULT_STYLE_CLASS = "wc-connector";

    // ============================================ FIELDS ================================================

    private StringProperty mpropComponentVIID;
    private StringProperty mpropUID;
    private StringProperty mpropTitle;
    private DoubleProperty mpropAttachX;
    private DoubleProperty mpropAttachY;
    /**
     * Owning component view; its location-change and layout-bounds properties are dependencies of
     * the attach bindings.
     */
    private ObjectProperty<WorkflowMapComponentView> mpropView;
    private BooleanProperty mpropIgnored;
    private StringProperty mpropSetupXML;
    private ObservableList<WorkflowMapComponentLink> mlstLinks;
    /**
     * Side and index are plain fields, not properties, so nothing is notified when setSide or
     * setIndex changes them.
     */
    private Side mside;
    private int miIndex;
    private BooleanProperty mpropErrorNode;

    // ============ CONSTRUCTORS ================================================================================================

    public WorkflowMapComponentConnector(final WorkflowMapComponentView view) {
        super();

        // style & styleclass
        this.getStyleClass().add(DEFAULT_STYLE_CLASS);

        // bind view
        this.viewProperty().set(view);

        // check for links
        this.links().addListener(new ListChangeListener<WorkflowMapComponentLink>() {
            
            @Override
            public void onChanged(final ListChangeListener.Change<? extends WorkflowMapComponentLink> c) {

                // One Change can hold several steps. A replacement reports both added and removed
                // items in the same step, so both checks run, and the added hook is called before
                // the removed hook.
                while (c.next()) {

                    // added
                    if (c.getAddedSubList().isEmpty() == false) WorkflowMapComponentConnector.this.linksAdded(c.getAddedSubList());
                    
                    // removed
                    if (c.getRemoved().isEmpty() == false) WorkflowMapComponentConnector.this.linksRemoved(c.getRemoved());
                }
            }
        });
    }

    // ============ PROPERTY GETTERS ================================================================================================

    public DoubleProperty attachXProperty() {
        // Created and bound on the first call. The binding captures the view held at that moment,
        // so a view set later does not change which location and bounds it watches. The view must
        // not be null on that first call.
        if (mpropAttachX == null) {
            mpropAttachX = new SimpleDoubleProperty(this, "attach X");
            // Recomputed through CorbitClientUtil.getCenterPointInMap whenever the view moves, the
            // view's layout bounds change or this node's bounds in its parent change; only the X
            // of that point is kept.
            mpropAttachX.bind(Bindings.createDoubleBinding(() -> {return CorbitClientUtil.getCenterPointInMap(WorkflowMapComponentConnector.this).getX();},
                                                           viewProperty().get().locationChangeProperty(),
                                                           viewProperty().get().layoutBoundsProperty(),
                                                           boundsInParentProperty()));
        }
        return mpropAttachX;
    }
    /**
     * Same binding as attachXProperty, but it keeps the Y of the center point instead.
     */
    public DoubleProperty attachYProperty() {
        if (mpropAttachY == null) {
            mpropAttachY = new SimpleDoubleProperty(this, "attach Y");
            mpropAttachY.bind(Bindings.createDoubleBinding(() -> {return CorbitClientUtil.getCenterPointInMap(WorkflowMapComponentConnector.this).getY();},
                                                           viewProperty().get().locationChangeProperty(),
                                                           viewProperty().get().layoutBoundsProperty(),
                                                           boundsInParentProperty()));
        }
        return mpropAttachY;
    }
    public StringProperty componentVIIDProperty() {
        // Starts as an empty string, and equals and hashCode use that value until it is set.
        if (mpropComponentVIID == null) mpropComponentVIID = new SimpleStringProperty(this, "component VIID", "");
        return mpropComponentVIID;
    }
    
    public BooleanProperty errorNodeProperty() {
        if (mpropErrorNode == null) {
            mpropErrorNode = new SimpleBooleanProperty(this, "error node", false);
            // The pseudo class is updated only on invalidation, so it starts unset, which matches
            // the initial false.
            mpropErrorNode.addListener(o -> pseudoClassStateChanged(PSEUDO_CLASS_ERROR_NODE, this.isErrorNode()));
        }
        return mpropErrorNode;
    }
    public BooleanProperty ignoredProperty() {
        if (mpropIgnored == null) mpropIgnored = new SimpleBooleanProperty(this, "ignored");
        return mpropIgnored;
    }
    public StringProperty setupXMLProperty() {
        if (mpropSetupXML == null) mpropSetupXML = new SimpleStringProperty(this, "setup xml", "");
        return mpropSetupXML;
    }
    public StringProperty titleProperty() {
        if (mpropTitle == null) mpropTitle = new SimpleStringProperty(this, "title");
        return mpropTitle;
    }
    public StringProperty uidProperty() {
        // The default UID is "-". Together with the empty default VIID, this means two connectors
        // whose identity was never set compare equal.
        if (mpropUID == null) mpropUID = new SimpleStringProperty(this, "UID", "-");
        return mpropUID;
    }
    protected ObjectProperty<WorkflowMapComponentView> viewProperty() {
        if (mpropView == null) mpropView = new SimpleObjectProperty(this, "view");
        return mpropView;
    }

    // ============ SOURCE GETTERS/SETTERS ==========================================================================================

    public String getComponentVIID() {
        return componentVIIDProperty().get();
    }
    public int getIndex() {
        return miIndex;
    }
    public Side getSide() {
        return mside;
    }
    public String getUID() {
        return uidProperty().get();
    }
    public boolean isErrorNode() {
        return errorNodeProperty().get();
    }
    public boolean isIgnored() {
        return ignoredProperty().get();
    }
    public ObservableList<WorkflowMapComponentLink> links() {
        // The constructor calls this to attach its listener, so the list exists from construction
        // and every later change reaches the hooks.
        if (mlstLinks == null) mlstLinks = FXCollections.observableArrayList();
        return mlstLinks;
    }
    public void setComponentVIID(final String componentVIID) {
        this.componentVIIDProperty().set(componentVIID);
    }
    public void setIgnored(final boolean fIgnored) {
        this.ignoredProperty().set(fIgnored);
    }
    public void setIndex(final int index) {
        this.miIndex = index;
    }
    public void setSide(final Side side) {
        this.mside = side;
    }
    public void setUID(final String uid) {
        this.uidProperty().set(uid);
    }

    // ============ STANDARD OVERRIDES ==============================================================================================
    
    @Override
    public boolean equals(final Object obj) {

        // Two connectors are equal when both their VIID and UID strings match; the type check runs
        // first so the casts apply only to connectors. Example: VIID "c1" with UID "u1" equals any
        // other connector carrying "c1" and "u1", whatever its view, side or index.
        if (((obj instanceof WorkflowMapComponentConnector) == false) ||
            ((WorkflowMapComponentConnector) obj).getComponentVIID().equals(this.getComponentVIID()) == false ||
            ((WorkflowMapComponentConnector) obj).getUID().equals(this.getUID()) == false) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same two strings that equals compares, so equal connectors produce equal hash
        // codes.
        return Objects.hash(this.getComponentVIID(), this.getUID());
    }

    @Override
    public String toString() {
        // Example: VIID "c1" and UID "u1" give "Output for VIID: c1, UID: u1".
        return new StringBuilder("Output for VIID: ").append(this.getComponentVIID()).append(", UID: ").append(this.getUID()).toString();
    }

    // ============ PRIVATE / PROTECTED =============================================================================================

    protected void linksAdded(final List<? extends WorkflowMapComponentLink> lst) {

    }
    /**
     * Both hooks are empty here. Subclasses override them to react to links attached to or
     * detached from this connector, and each receives one batch as reported by the list listener.
     */
    protected void linksRemoved(final List<? extends WorkflowMapComponentLink> lst) {

    }
}
