/*
 * Lays out a workflow map component: a title pane, an optional static pane and an optional
 * hideable pane are stacked top to bottom, and connector nodes sit around the four edges. The
 * input connector goes on the left, the error node on the right, and each output on its own side,
 * each partly sticking out past the edge. The hideable pane is driven by a visibility value from 0
 * to 1. That value scales the pane's share of the size and layout, and it adds or removes the pane
 * from the children. updateChildren rebuilds both the child list and the per-side connector map,
 * and every size and layout method depends on that map.
 */
package se.obmevo.corbit.client.workflow.skin;

import com.sun.javafx.PlatformUtil;
import com.sun.javafx.scene.control.behavior.BehaviorBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.ListChangeListener;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.skin.LabeledSkinBase;
import javafx.util.Duration;

import se.obmevo.corbit.client.behavior.StationComponentBehavior;
import se.obmevo.corbit.client.workflow.control.WorkflowMapComponentErrorCollectionPane;
import se.obmevo.corbit.client.workflow.control.WorkflowMapComponentOutput;
import se.obmevo.corbit.client.workflow.control.WorkflowMapComponentView;
import se.obmevo.corbit.client.workflow.control.WorkflowMapGeneralErrorView;

/**
 * Skin that turns the visibility fraction and the connector map into sizes and positions, and
 * rebuilds its children whenever the error list changes.
 */
public class WorkflowMapComponentSkin extends LabeledSkinBase<WorkflowMapComponentView> {
    private final BehaviorBase<WorkflowMapComponentView> behavior;
    /**
     * On embedded platforms the hideable pane is cached as a bitmap from the first key frame of an
     * animation until the last one.
     */
    private static final boolean CACHE_ANIMATION = PlatformUtil.isEmbedded();
    private static final double GAP = 5;
    // -- Connector management
    private Map<Side, List<Node>> mmapConnector;
    // -- Main pane hide/show
    private static final Duration HIDEABLE_CONTENT_EXPAND_DURATION = new Duration(850.0);
    /**
     * A full collapse runs much faster than a full expand, which takes 850 ms.
     */
    private static final Duration HIDEABLE_CONTENT_COLLAPSE_DURATION = new Duration(170.0);
    /**
     * A new timeline replaces this one on every transition, and a running one is stopped first.
     */
    private Timeline mtimelineHideableContentTransition;
    /**
     * The visibility at the moment a transition is requested, used as the first key value so the
     * animation starts from the current state instead of jumping.
     */
    private double mdHideableContentStartValue;
    /**
     * Created lazily; while it is null the visibility counts as 0.
     */
    private DoubleProperty mpropHideableContentVisibility;
    /**
     * Kept in a field so dispose can remove the same listener instance.
     */
    private final ListChangeListener<WorkflowMapComponentOutput> mlistenerErrorNodes;

    public WorkflowMapComponentSkin(WorkflowMapComponentView control) {
        super(control);
        behavior = new StationComponentBehavior(control);
        // create nodes contained in the skin
        updateChildren();
        mlistenerErrorNodes = new ListChangeListener<WorkflowMapComponentOutput>() {
            @Override
            public void onChanged(Change<? extends WorkflowMapComponentOutput> c) {
                updateChildren();
            }
        };
        // Any change to the error list triggers a full rebuild, which may add or drop the error
        // node and its right-side connector slot.
        getSkinnable().errorNodes().addListener(mlistenerErrorNodes);
        // update visual when either data times changes
        registerChangeListener(getSkinnable().latestChangeTimeProperty(), e -> getSkinnable().requestLayout());
        registerChangeListener(getSkinnable().componentModelProperty(), e -> getSkinnable().requestLayout());
        // configure hide/show
        registerChangeListener(getSkinnable().hideableContentVisibleProperty(),
                e -> setHideableContentExpanded(getSkinnable().isHideableContentVisible()));
        // The change listener only reacts to later changes, so content that is already visible
        // must be expanded here, from visibility 0.
        if (getSkinnable().isHideableContentVisible()) {
            setHideableContentExpanded(true);
        }
    }

    /**
     * Compute the component height based on the current node height and scale.
     */
    protected double computeHeight(Node node) {
        // Takes the larger of the minimum height and the scaled preferred height; an error
        // collection pane is then multiplied by its expand progress, e.g. min 10, pref 40, scale
        // 1, progress 0.5 gives 40 × 0.5 = 20. A progress of 0 leaves the value unscaled.
        double d = Math.max(node.minHeight(-1), node.prefHeight(-1) * node.getScaleY());
        // handle exception for error collection pane, which is scaled by its expand progress
        if (node instanceof WorkflowMapComponentErrorCollectionPane && ((WorkflowMapComponentErrorCollectionPane) node).expandedProgressProperty().get() > 0) {
            d *= ((WorkflowMapComponentErrorCollectionPane) node).expandedProgressProperty().get();
        }
        return d;
    }

    @Override
    protected double computeMinWidth(double height, double topInset, double rightInset, double bottomInset, double leftInset) {
        // Connector width
        double dLeftConnectorWidth = 0;
        double dRightConnectorWidth = 0;
        // Reads the map without a null check, so resetConnectors must already have added a list
        // for every side.
        for (Node v : getMapConnectors().get(Side.TOP)) {
            dLeftConnectorWidth += v.minWidth(-1);
        }
        for (Node v : getMapConnectors().get(Side.BOTTOM)) {
            dRightConnectorWidth += v.minWidth(-1);
        }
        // Top and bottom connectors are summed separately, and the larger row plus 10 sets the
        // width needed, e.g. top 30 + 30 and bottom 40 give 10 + 60 = 70.
        double dConnectorWidth = 10.0 + Math.max(dLeftConnectorWidth, dRightConnectorWidth);
        // Pane width
        double dContentWidth =
                Math.max(getSkinnable().getPaneStaticContent() == null ? 0 : getSkinnable().getPaneStaticContent().prefWidth(-1), getSkinnable().getPaneTitle().prefWidth(-1));
        if (getPaneHideableContent() != null) {
            // The hideable pane counts only by its visible fraction, so the width shrinks smoothly
            // as it collapses, e.g. pref 200 at visibility 0.5 adds 100.
            dContentWidth = Math.max(dContentWidth, getPaneHideableContent().prefWidth(-1) * getHideableContentVisibility());
        }
        // Adds a fixed margin of 21 to the widest content pane.
        dContentWidth = dContentWidth + 21;
        return leftInset + rightInset + Math.max(dConnectorWidth, dContentWidth);
    }

    // -- Size calculation
    protected double computeMinHeight(double width, double topInset, double rightInset, double bottomInset, double leftInset) {
        // Connector height
        double dLeftConnectorHeight = 0;
        double dRightConnectorHeight = 0;
        for (Node v : getMapConnectors().get(Side.LEFT)) {
            dLeftConnectorHeight += v.minHeight(-1);
        }
        for (Node v : getMapConnectors().get(Side.RIGHT)) {
            dRightConnectorHeight += v.minHeight(-1);
        }
        // The taller of the left and right connector columns, plus 10, competes with the stacked
        // content height.
        double dConnectorHeight = 10.0 + Math.max(dLeftConnectorHeight, dRightConnectorHeight);
        // Pane height
        double dContentHeight =
                getSkinnable().getPaneTitle().prefHeight(-1)
                        + (getSkinnable().getPaneStaticContent() == null ? 0 : getSkinnable().getPaneStaticContent().prefHeight(-1))
                        + (getPaneHideableContent() == null ? 0 : getPaneHideableContent().prefHeight(-1) * getHideableContentVisibility());
        // Content height is title + static + scaled hideable + 2, e.g. 20 + 30 + 80 × 0.25 = 70 +
        // 2 = 72.
        dContentHeight = dContentHeight + 2;
        return topInset + bottomInset + Math.max(dConnectorHeight, dContentHeight);
    }

    protected double computePrefWidth(double height, double topInset, double rightInset, double bottomInset, double leftInset) {
        // Never narrower than 170 plus insets, and grows past that only when the minimum width
        // does.
        return Math.max(leftInset + 170.0 + rightInset, computeMinWidth(height, topInset, rightInset, bottomInset, leftInset));
    }

    @Override
    protected double computePrefHeight(double width, double topInset, double rightInset, double bottomInset, double leftInset) {
        double dMin = computeMinHeight(width, topInset, rightInset, bottomInset, leftInset);
        // Never shorter than 35 plus insets.
        return Math.max(topInset + 35.0 + bottomInset, dMin);
    }

    /**
     * Compute the component width based on the current node width and scale.
     */
    protected double computeWidth(Node node) {
        // Same rule as computeHeight on the horizontal axis, using scaleX and the error pane's
        // expand progress.
        double d = Math.max(node.minWidth(-1), node.prefWidth(-1) * node.getScaleX());
        // handle exception for error collection pane, which is scaled by its expand progress
        if (node instanceof WorkflowMapComponentErrorCollectionPane && ((WorkflowMapComponentErrorCollectionPane) node).expandedProgressProperty().get() > 0) {
            d *= ((WorkflowMapComponentErrorCollectionPane) node).expandedProgressProperty().get();
        }
        return d;
    }

    @Override
    public void dispose() {
        // Removes the error list listener so later list changes no longer rebuild this skin's
        // children.
        getSkinnable().errorNodes().removeListener(mlistenerErrorNodes);
        super.dispose();
        if (behavior != null) {
            behavior.dispose();
        }
    }

    /**
     * Run the main pane open / close animation.
     */
    private void doHideableContentAnimationTransition() {
        // With no hideable pane nothing is animated and the visibility keeps its value.
        if (getPaneHideableContent() == null) {
            return;
        }
        Duration duration;
        // decide duration
        if (mtimelineHideableContentTransition != null && mtimelineHideableContentTransition.getStatus() != Animation.Status.STOPPED) {
            // Interrupting a running transition reuses its elapsed time as the new duration; e.g.
            // an expand stopped after 300 ms reverses over 300 ms, starting from the captured
            // visibility.
            duration = mtimelineHideableContentTransition.getCurrentTime();
            mtimelineHideableContentTransition.stop();
        } else if (getSkinnable().isHideableContentVisible()) {
            duration = HIDEABLE_CONTENT_EXPAND_DURATION;
        } else {
            duration = HIDEABLE_CONTENT_COLLAPSE_DURATION;
        }
        // create timeline
        mtimelineHideableContentTransition = new Timeline();
        mtimelineHideableContentTransition.setCycleCount(1);
        KeyFrame kfStart;
        KeyFrame kfEnd;
        // The direction is read from the control's current flag, so the most recent request wins
        // even mid-animation.
        if (getSkinnable().isHideableContentVisible()) {
            kfStart = new KeyFrame(Duration.ZERO,
                    t -> {
                        if (CACHE_ANIMATION) {
                            getPaneHideableContent().setCache(true);
                        }
                    },
                    new KeyValue(hideableContentVisibilityProperty(), mdHideableContentStartValue));
            kfEnd = new KeyFrame(duration,
                    t -> {
                        if (CACHE_ANIMATION) {
                            getPaneHideableContent().setCache(false);
                        }
                    },
                    new KeyValue(hideableContentVisibilityProperty(), 1.0, Interpolator.EASE_BOTH));
        } else {
            kfStart = new KeyFrame(Duration.ZERO,
                    t -> {
                        if (CACHE_ANIMATION) {
                            getPaneHideableContent().setCache(true);
                        }
                    },
                    new KeyValue(hideableContentVisibilityProperty(), mdHideableContentStartValue));
            kfEnd = new KeyFrame(duration,
                    t -> {
                        if (CACHE_ANIMATION) {
                            getPaneHideableContent().setCache(false);
                        }
                    },
                    new KeyValue(hideableContentVisibilityProperty(), 0, Interpolator.LINEAR));
        }
        // set key frame values and run
        mtimelineHideableContentTransition.getKeyFrames().setAll(kfStart, kfEnd);
        mtimelineHideableContentTransition.play();
    }

    private double getHideableContentVisibility() {
        // Reads without creating the property, so size queries before any expansion see 0.
        return mpropHideableContentVisibility == null ? 0 : mpropHideableContentVisibility.get();
    }

    /**
     * Lazily creates an empty map; the side lists only exist once resetConnectors has run.
     */
    Map<Side, List<Node>> getMapConnectors() {
        if (mmapConnector == null) {
            mmapConnector = new HashMap<>();
        }
        return mmapConnector;
    }

    /**
     * Provide access to the main pane.
     */
    private Node getPaneHideableContent() {
        return getSkinnable().getPaneHideableContent();
    }

    public DoubleProperty hideableContentVisibilityProperty() {
        if (mpropHideableContentVisibility == null) {
            // Kept outside the normal property setters so key frames can animate it directly.
            mpropHideableContentVisibility = new SimpleDoubleProperty(this, "hideable content visibility", 0) {
                @Override
                protected void invalidated() {
                    // Exactly 0 removes the pane, and any positive value adds it once; the
                    // contains check keeps it from being added twice while animating.
                    if (get() == 0) {
                        getChildren().remove(getPaneHideableContent());
                    } else if (!getChildren().contains(getPaneHideableContent())) {
                        getChildren().add(getPaneHideableContent());
                    }
                    // Each step of the fraction changes the computed sizes, so layout is requested
                    // every time.
                    getSkinnable().requestLayout();
                }
            };
        }
        return mpropHideableContentVisibility;
    }

    protected void layoutChildren(final double contentX, final double contentY, final double contentWidth, final double contentHeight) {
        double dSpace; // Amount of space between station elements
        // Each connector overlaps the body by this many pixels, and the rest of it extends beyond
        // the edge.
        double dConnectorIntrusion = 8; // Amount of space connector will intrude into station area
        super.layoutChildren(contentX, contentY, contentWidth, contentHeight);
        double dY = contentY;
        double dH;
        // Title
        dH = getSkinnable().getPaneTitle().prefHeight(-1);
        getSkinnable().getPaneTitle().resizeRelocate(contentX, dY, contentWidth, dH);
        // Panes are stacked downward, each taking its preferred height and the full content width.
        dY += dH;
        // Static content
        if (getSkinnable().getPaneStaticContent() != null) {
            dH = getSkinnable().getPaneStaticContent().prefHeight(-1);
            getSkinnable().getPaneStaticContent().resizeRelocate(contentX, dY, contentWidth, dH);
            dY += dH;
        }
        // Hideable content
        if (getPaneHideableContent() != null) {
            // Add a little extra height
            dH = ((getPaneHideableContent().prefHeight(-1) * getHideableContentVisibility()) + 4);
            double dW = contentWidth;
            getPaneHideableContent().resizeRelocate(contentX, dY, dW, dH);
        }
        // Lay out left connectors
        double dHT = 0;
        for (Node v : getMapConnectors().get(Side.LEFT)) {
            dHT += computeHeight(v);
        }
        // Spreads the free height into count + 1 equal gaps of at least 2, e.g. height 100 and two
        // 20-high connectors give (100 − 40) / 3 = 20, placing them at contentY + 20 and contentY
        // + 60. An empty side sets no nodes.
        dSpace = Math.max(2, (contentHeight - dHT) / (getMapConnectors().get(Side.LEFT).size() + 1));
        double dYT = Math.max(0, contentY + dSpace);
        double dWT;
        for (Node v : getMapConnectors().get(Side.LEFT)) {
            dWT = computeWidth(v);
            dHT = computeHeight(v);
            // x = −width + 8 puts the connector left of the origin with 8 pixels inside the body.
            v.resizeRelocate(-dWT + dConnectorIntrusion, dYT, dWT, dHT);
            dYT += dHT + dSpace;
        }
        // Lay out right connectors
        dHT = 0;
        for (Node v : getMapConnectors().get(Side.RIGHT)) {
            dHT += computeHeight(v);
        }
        dSpace = Math.max(2, (contentHeight - dHT) / (getMapConnectors().get(Side.RIGHT).size() + 1));
        dYT = Math.max(0, contentY + dSpace);
        for (Node v : getMapConnectors().get(Side.RIGHT)) {
            dWT = computeWidth(v);
            dHT = computeHeight(v);
            // Right connectors start 8 pixels inside the right content edge and extend outward.
            v.resizeRelocate(contentX + contentWidth - dConnectorIntrusion, dYT, dWT, dHT);
            dYT += dHT + dSpace;
        }
        // Lay out top connectors
        dWT = 0;
        for (Node v : getMapConnectors().get(Side.TOP)) {
            dWT += computeWidth(v);
        }
        // The same equal-gap rule along the width for connectors above the body.
        dSpace = Math.max(2, (contentWidth - dWT) / (getMapConnectors().get(Side.TOP).size() + 1));
        double dXT = Math.max(0, contentX + dSpace);
        for (Node v : getMapConnectors().get(Side.TOP)) {
            dWT = computeWidth(v);
            dHT = computeHeight(v);
            // y = −height + 8 lifts the connector above the top edge with 8 pixels overlapping.
            v.resizeRelocate(dXT, -dHT + dConnectorIntrusion, dWT, dHT);
            dXT += dWT + dSpace;
        }
        // Lay out bottom connectors
        dWT = 0;
        for (Node v : getMapConnectors().get(Side.BOTTOM)) {
            dWT += computeWidth(v);
        }
        dSpace = Math.max(2, (contentWidth - dWT) / (getMapConnectors().get(Side.BOTTOM).size() + 1));
        dXT = Math.max(0, contentX + dSpace);
        for (Node v : getMapConnectors().get(Side.BOTTOM)) {
            dWT = computeWidth(v);
            dHT = computeHeight(v);
            // Bottom connectors start 8 pixels above the bottom content edge and hang below it.
            v.resizeRelocate(dXT, contentY + contentHeight - dConnectorIntrusion, dWT, dHT);
            dXT += dWT + dSpace;
        }
    }

    private void resetConnectors() {
        // Fresh empty lists for all four sides, so later get calls for these sides never return
        // null.
        getMapConnectors().clear();
        getMapConnectors().put(Side.LEFT, new ArrayList<>());
        getMapConnectors().put(Side.BOTTOM, new ArrayList<>());
        getMapConnectors().put(Side.RIGHT, new ArrayList<>());
        getMapConnectors().put(Side.TOP, new ArrayList<>());
    }

    private void setHideableContentExpanded(boolean bExpanded) {
        if (getSkinnable().isHideableContentAnimated()) {
            // The animated path ignores bExpanded and takes the direction from the control inside
            // the transition; it only records where the visibility stands now.
            mdHideableContentStartValue = getHideableContentVisibility();
            doHideableContentAnimationTransition();
        } else {
            if (bExpanded) {
                // Without animation the value jumps straight to fully shown or hidden, which also
                // adds or removes the pane right away.
                setHideableContentVisibility(1d);
            } else {
                setHideableContentVisibility(0d);
            }
            getSkinnable().requestLayout();
        }
    }

    private void setHideableContentVisibility(double dVal) {
        hideableContentVisibilityProperty().set(dVal);
    }

    protected void updateChildren() {
        resetConnectors();
        // setAll drops every previous child, so each rebuild starts from the title alone.
        getChildren().setAll(getSkinnable().getPaneTitle()); // Add main title component
        if (getSkinnable().getPaneStaticContent() != null) {
            getChildren().add(getSkinnable().getPaneStaticContent());
        }
        // Add the hideable content
        if (getPaneHideableContent() != null && getHideableContentVisibility() > 0) {
            getChildren().add(getPaneHideableContent());
        }
        // Add error list
        if (!getSkinnable().errorNodes().isEmpty() && !(getSkinnable() instanceof WorkflowMapGeneralErrorView)) {
            getChildren().add(getSkinnable().getErrorNode());
            // Order within each side list is the order used by layoutChildren, so the error node
            // comes first on the right, ahead of right-side outputs.
            getMapConnectors().get(Side.RIGHT).add(getSkinnable().getErrorNode());
        }
        // Add inputs and outputs
        if (getSkinnable().getInputConnector() != null) {
            getChildren().add(getSkinnable().getInputConnector());
            getMapConnectors().get(Side.LEFT).add(getSkinnable().getInputConnector());
        }
        getChildren().addAll(getSkinnable().outputNodes());
        for (WorkflowMapComponentOutput out : getSkinnable().outputNodes()) {
            // Each output goes into the list for the side it reports, and all four side lists
            // exist after resetConnectors.
            getMapConnectors().get(out.getSide()).add(out);
        }
    }
}
