/*
 * Skin for a workflow map control that mirrors the control's component views, links, drag curve
 * and two optional container panes into an inner StackPane, then positions the containers and
 * components itself from their location properties. List listeners keep the pane's children and
 * two listener registries in step with the control's observable lists. Opacity listeners take a
 * node out of the pane when its opacity reaches zero and put it back when it rises again. When the
 * control's suggested-layout flag is set, the next layout pass arranges components by following
 * their outputs from the initial container, and the flag is cleared on a later pulse. dispose
 * detaches the listeners registered here before disposing the behavior.
 */
package se.obmevo.corbit.client.workflow.skin;

import com.sun.javafx.scene.NodeHelper;
import com.sun.javafx.scene.control.behavior.BehaviorBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.SkinBase;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;

import se.obmevo.corbit.client.behavior.StationWorkflowViewBehavior;
import se.obmevo.corbit.client.workflow.control.WorkflowMapComponentLink;
import se.obmevo.corbit.client.workflow.control.WorkflowMapComponentOutput;
import se.obmevo.corbit.client.workflow.control.WorkflowMapComponentView;
import se.obmevo.corbit.client.workflow.control.WorkflowMapView;
import se.obmevo.corbit.common.WorkflowComponentCategoryType;

/**
 * The skin's only direct child is viewRect, which is clipped to the content area so components
 * placed beyond it are cut off.
 */
public class WorkflowMapViewSkin extends SkinBase<WorkflowMapView> {
   
   /**
    * The behavior class associated with this skin.
    */
   private final BehaviorBase<WorkflowMapView> behavior;

   /**
    * Map component and change listener
    */
   private Map<WorkflowMapComponentView, ChangeListener<Number>> mapWorkflowComponent;
   
   /**
    * Mirrors the control's computeSuggestedLayout flag; layoutChildren reads it to choose between
    * automatic arrangement and plain placement.
    */
   private boolean relayoutToSuggestedPending;

   /**
    * The drag curve node currently in the pane, kept so it can be removed when the control's drag
    * curve property changes.
    */
   private Shape curveDrag;

   private ListChangeListener<WorkflowMapComponentView> componentsListener;

   private ListChangeListener<WorkflowMapComponentLink> linksListener;

   private InvalidationListener dragCurveListener;

   private Rectangle rubberBand;

   /**
    * Created lazily and shared by every component, so removeEventHandler receives the same
    * instance that was added.
    */
   private EventHandler<MouseEvent> componentEnterHandler;

   /**
    * Map between a node and its opacity listener.
    */
   private Map<Node, ChangeListener<Number>> mapOpacityListener;

   /**
    * Horizontal offset from the content's left edge at which each chain starts during suggested
    * layout.
    */
   private static final double SUGGESTED_LEFT_INSET = 34;
   
   /**
    * Both insets are zero, so suggested layout starts at the content origin.
    */
   private static final double LEFT_INSET = 0;
   private static final double TOP_INSET = 0;

   /** Clip */
   private Rectangle clipRect;

   /** View area */
   private StackPane viewRect = new StackPane() {
      // Left empty so the StackPane neither centers nor resizes its children; this skin places
      // them in its own layoutChildren.
      protected void layoutChildren() {
      };
   };

   public WorkflowMapViewSkin(final WorkflowMapView control) {
      super(control);

      // The clip sits at the default origin of viewRect's own coordinates; its size is set at the
      // end of each layoutChildren pass.
      clipRect = new Rectangle();
      viewRect.setClip(clipRect);
      getChildren().add(viewRect);
      behavior = new StationWorkflowViewBehavior(control);

      // Applies each change batch in order, removals before additions, and drops removed
      // components' registry entries so no listener outlives its component. Added components go to
      // index 0, which draws them behind the existing children.
      componentsListener = (ListChangeListener.Change<? extends WorkflowMapComponentView> c) -> {
         while (c.next()) {
            if (!c.getRemoved().isEmpty()) {
               removeComponentListeners(c.getRemoved());
               for (WorkflowMapComponentView cmp : c.getRemoved()) {
                  removeOpacityListener(cmp);
                  getWorkflowUIChildren().remove(cmp);
               }
            }
            if (!c.getAddedSubList().isEmpty()) {
               initComponentListeners(c.getAddedSubList());
               for (WorkflowMapComponentView cmp : c.getAddedSubList()) {
                  addOpacityListener(cmp);
                  getWorkflowUIChildren().add(0, cmp);
               }
            }
         }
         childrenUpdated();
      };
      // Component listeners for the two containers are installed here; their opacity listeners and
      // pane membership follow further down.
      control.UIComponents().addListener(componentsListener);

      if (control.getPaneInitialContainer() != null) {
         initComponentListeners(Arrays.asList(control.getPaneInitialContainer()));
      }
      if (control.getPaneGeneralErrorContainer() != null) {
         initComponentListeners(Arrays.asList(control.getPaneGeneralErrorContainer()));
      }

      // Links get only opacity listeners; they are appended at the end of the children list and
      // are never positioned by layoutChildren.
      linksListener = (ListChangeListener.Change<? extends WorkflowMapComponentLink> c) -> {
         while (c.next()) {
            if (!c.getRemoved().isEmpty()) {
               for (WorkflowMapComponentLink cmp : c.getRemoved()) {
                  removeOpacityListener(cmp);
                  getWorkflowUIChildren().remove(cmp);
               }
            }
            if (!c.getAddedSubList().isEmpty()) {
               for (WorkflowMapComponentLink cmp : c.getAddedSubList()) {
                  addOpacityListener(cmp);
                  getWorkflowUIChildren().add(cmp);
               }
            }
         }
         childrenUpdated();
      };
      control.links().addListener(linksListener);

      // Swaps the previous curve node for the current one; a null property value leaves no curve
      // in the pane. The new curve is appended, so it draws above the components.
      dragCurveListener = (observable) -> {
         if (curveDrag != null) {
            getWorkflowUIChildren().remove(curveDrag);
         }
         curveDrag = getSkinnable().getDragCurve();
         if (curveDrag != null) {
            getWorkflowUIChildren().add(curveDrag);
         }
         childrenUpdated();
      };
      control.dragCurveProperty().addListener(dragCurveListener);

      // Initial pane order: the containers, then the components, with the links inserted at index
      // 0 so they draw behind everything and the rubber band appended last so it draws on top.
      if (control.getPaneInitialContainer() != null) {
         addOpacityListener(control.getPaneInitialContainer());
         getWorkflowUIChildren().add(control.getPaneInitialContainer());
      }
      if (control.getPaneGeneralErrorContainer() != null) {
         addOpacityListener(control.getPaneGeneralErrorContainer());
         getWorkflowUIChildren().add(control.getPaneGeneralErrorContainer());
      }
      initComponentListeners(control.UIComponents());
      for (WorkflowMapComponentView cmp : control.UIComponents()) {
         cmp.opacityProperty().addListener(createOpacityListener(cmp));
         getWorkflowUIChildren().add(cmp);
      }
      for (WorkflowMapComponentLink cmp : control.links()) {
         cmp.opacityProperty().addListener(createOpacityListener(cmp));
         getWorkflowUIChildren().add(0, cmp);
      }
      getWorkflowUIChildren().add(getRubberBand());
      // Registered through SkinBase, so super.dispose removes it. requestLayout makes the next
      // pass see the new flag value.
      registerChangeListener(getSkinnable().computeSuggestedLayoutProperty(), e -> {
         relayoutToSuggestedPending = getSkinnable().computeSuggestedLayoutProperty().get();
         getSkinnable().requestLayout();
      });
      // Seeds the flag, so a control that already requests a suggested layout gets one on its
      // first layout pass.
      relayoutToSuggestedPending = getSkinnable().computeSuggestedLayoutProperty().get();
   }

   private void addOpacityListener(Node node) {
      node.opacityProperty().addListener(createOpacityListener(node));
   }

   private void childrenUpdated() {
      getSkinnable().requestLayout();
   }

   @Override
   protected double computeMinWidth(final double height, 
         final double topInset, 
         final double rightInset, 
         final double bottomInset, 
         final double leftInset) {
      // Keeps the map at least 50 pixels wide even when the base computation gives less.
      final double width = super.computeMinWidth(height, topInset, rightInset, bottomInset, leftInset);
      return Math.max(width, 50);
   }

   @Override
   protected double computeMinHeight(double width, double topY, double rightX, double bottomY, double leftX) {
      final double height = super.computeMinHeight(width, topY, rightX, bottomY, leftX);
      return Math.max(height, 50);
   }

   @Override
   protected double computePrefWidth(double height, double topY, double rightX, double bottomY, double leftX) {
      // Uses the right edge of the widest-reaching container or component, then adds 300 of free
      // space. Example: a component at x = 400 with preferred width 120 gives 520, so the result
      // is 820. Links and the drag curve do not count.
      double d = rightX + leftX;
      if (getSkinnable().getPaneInitialContainer() != null) {
         d = Math.max(d, getSkinnable().getPaneInitialContainer().locationXProperty().get()
               + getSkinnable().getPaneInitialContainer().prefWidth(-1));
      }
      if (getSkinnable().getPaneGeneralErrorContainer() != null) {
         d = Math.max(d, getSkinnable().getPaneGeneralErrorContainer().locationXProperty().get()
               + getSkinnable().getPaneGeneralErrorContainer().prefWidth(-1));
      }
      for (WorkflowMapComponentView cmp : getSkinnable().UIComponents()) {
         d = Math.max(d, cmp.locationXProperty().get() + cmp.prefWidth(-1));
      }
      return d + 300;
   }

   @Override
   protected double computePrefHeight(double width, double topY, double rightX, double bottomY, double leftX) {
      // Same scheme as the preferred width, measured along y: the lowest bottom edge plus 300.
      double d = topY + bottomY;
      if (getSkinnable().getPaneInitialContainer() != null) {
         d = Math.max(d, getSkinnable().getPaneInitialContainer().locationYProperty().get()
               + getSkinnable().getPaneInitialContainer().prefHeight(-1));
      }
      if (getSkinnable().getPaneGeneralErrorContainer() != null) {
         d = Math.max(d, getSkinnable().getPaneGeneralErrorContainer().locationYProperty().get()
               + getSkinnable().getPaneGeneralErrorContainer().prefHeight(-1));
      }
      for (WorkflowMapComponentView cmp : getSkinnable().UIComponents()) {
         d = Math.max(d, cmp.locationYProperty().get() + cmp.prefHeight(-1));
      }
      return d + 300;
   }

   /*
    * Adds the node to the view when its opacity leaves zero and removes it when its opacity becomes zero
    */
   private ChangeListener<Number> createOpacityListener(final Node node) {
      // When the opacity leaves zero, the node is re-added at the end of the children list, so it
      // reappears on top; the contains check prevents a duplicate entry. When the opacity becomes
      // zero, the node leaves the pane but its listener stays registered, so it can come back.
      ChangeListener<Number> listener = new ChangeListener<Number>() {
         @Override
         public void changed(ObservableValue<? extends Number> o, Number oldV, Number newV) {
            if (oldV.doubleValue() == 0 && !getWorkflowUIChildren().contains(node)) {
               getWorkflowUIChildren().add(node);
            }
            if (newV.doubleValue() == 0) {
               getWorkflowUIChildren().remove(node);
            }
         }

      };
      // Stored so removeOpacityListener and dispose can find the exact instance to detach.
      getListenerOpacity().put(node, listener);
      return listener;
   }

   @Override
   public void dispose() {
      // The list and property listeners are removed first, so the cleanup below cannot trigger
      // them.
      getSkinnable().UIComponents().removeListener(componentsListener);
      getSkinnable().links().removeListener(linksListener);
      getSkinnable().dragCurveProperty().removeListener(dragCurveListener);
      // The key sets are copied because the removal helpers delete entries from these maps while
      // the loop iterates.
      removeComponentListeners(new ArrayList<>(getListenerWorkflowComponent().keySet()));
      for (Node node : new ArrayList<>(getListenerOpacity().keySet())) {
         removeOpacityListener(node);
      }
      super.dispose();
      if (behavior != null) {
         behavior.dispose();
      }
   }

   /**
    * Returns handler that will bring a hovered component to front
    */
   private EventHandler<MouseEvent> getListenerMouseEnterComponent() {
      if (componentEnterHandler == null) {
         componentEnterHandler = new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent evt) {
               // The source is the component the handler was registered on; toFront moves it to
               // the end of its parent's children, so it draws above its siblings.
               Node cmp = (Node) evt.getSource();
               cmp.toFront();
               childrenUpdated();
            }
         };
      }
      return componentEnterHandler;
   }

   /**
    * Map between a possible invisible element and it's listener Registry used to add and remove listener and so on.
    */
   private Map<Node, ChangeListener<Number>> getListenerOpacity() {
      if (mapOpacityListener == null) {
         mapOpacityListener = new HashMap<Node, ChangeListener<Number>>();
      }
      return mapOpacityListener;
   }

   /**
    * Map between a workflow component and it's listener
    */
   private Map<WorkflowMapComponentView, ChangeListener<Number>> getListenerWorkflowComponent() {
      if (mapWorkflowComponent == null) {
         mapWorkflowComponent = new HashMap<WorkflowMapComponentView, ChangeListener<Number>>();
      }
      return mapWorkflowComponent;
   }

   private Rectangle getRubberBand() {
      if (rubberBand == null) {
         rubberBand = new Rectangle();
         rubberBand.getStyleClass().addAll("rubber-band");
         // Bound to the control's rubber band properties, so the rectangle follows selection
         // dragging without any layout work here.
         rubberBand.xProperty().bind(getSkinnable().rubberbandXProperty());
         rubberBand.yProperty().bind(getSkinnable().rubberbandYProperty());
         rubberBand.widthProperty().bind(getSkinnable().rubberbandWidthProperty());
         rubberBand.heightProperty().bind(getSkinnable().rubberbandHeightProperty());
         // Unmanaged, so its size never enters layout computations.
         rubberBand.setManaged(false);
         rubberBand.setTranslateZ(1);
      }
      return rubberBand;
   }

   private ObservableList<Node> getWorkflowUIChildren() {
      return viewRect.getChildren();
   }

   private void initComponentListeners(List<? extends WorkflowMapComponentView> list) {
      for (WorkflowMapComponentView cmp : list) {
         // On each location change, invalidates and then recomputes the skin node's layout bounds.
         // The registry keeps the instance so removeComponentListeners can detach it.
         getListenerWorkflowComponent().put(cmp, new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
               NodeHelper.layoutBoundsChanged(getNode());
               NodeHelper.computeLayoutBounds(getNode());
            }
         });
         cmp.locationChangeProperty().addListener(getListenerWorkflowComponent().get(cmp));
         cmp.addEventHandler(MouseEvent.MOUSE_ENTERED, getListenerMouseEnterComponent());
      }
   }

   @Override
   protected void layoutChildren(final double contentX, final double contentY,
         final double contentWidth, final double contentHeight) {
      // viewRect always fills the content area, which also places the clip over it.
      viewRect.resizeRelocate(contentX,contentY,contentWidth,contentHeight);
      if (relayoutToSuggestedPending) {
         // Only assigns locations. Returning early leaves nodes unmoved in this pass; resetting
         // the flag fires the registered listener, which clears the pending flag and requests the
         // layout that applies the new locations.
         relayoutToSuggested(contentX+LEFT_INSET,contentY+TOP_INSET,contentWidth-LEFT_INSET,contentHeight-TOP_INSET);
         // Deferred to a later pulse, so the property change and the layout request it causes
         // happen outside the current layout pass.
         Platform.runLater(() -> getSkinnable().computeSuggestedLayoutProperty().set(false));
         return;
      }

      if (getSkinnable().getPaneInitialContainer() != null) {
         // Negative locations are clamped to the origin, e.g. x = -15 is placed at 0. Each node
         // gets its preferred size.
         double x = Math.max(0,getSkinnable().getPaneInitialContainer().locationXProperty().get());
         double y = Math.max(0,getSkinnable().getPaneInitialContainer().locationYProperty().get());
         double w = getSkinnable().getPaneInitialContainer().prefWidth(-1);
         double h = getSkinnable().getPaneInitialContainer().prefHeight(-1);
            
         getSkinnable().getPaneInitialContainer().resizeRelocate(x, y, w, h);
      }
      // The error container is placed only while it is visible and not fully transparent.
      if (getSkinnable().getPaneGeneralErrorContainer()!= null && getSkinnable().getPaneGeneralErrorContainer().isVisible()&&getSkinnable().getPaneGeneralErrorContainer().getOpacity()>0) {
         double x = Math.max(0,getSkinnable().getPaneGeneralErrorContainer().locationXProperty().get());
         double y = Math.max(0,getSkinnable().getPaneGeneralErrorContainer().locationYProperty().get());
         double w = getSkinnable().getPaneGeneralErrorContainer().getOpacity() == 0
               ? 0
               : getSkinnable().getPaneGeneralErrorContainer().prefWidth(-1);
        
         double h = getSkinnable().getPaneGeneralErrorContainer().getOpacity() == 0
               ? 0
               : getSkinnable().getPaneGeneralErrorContainer().prefHeight(-1);
               
         getSkinnable().getPaneGeneralErrorContainer().resizeRelocate(x, y, w, h);
      }
      for (WorkflowMapComponentView cmp : getSkinnable().UIComponents()) {
         // Components at zero opacity are skipped; their opacity listener has already removed them
         // from the pane.
         if (cmp.getOpacity() > 0) {
            double x = Math.max(0,cmp.locationXProperty().get());
            double y = Math.max(0,cmp.locationYProperty().get());
            double w = cmp.prefWidth(-1);
            double h = cmp.prefHeight(-1);
            
            cmp.resizeRelocate(x, y, w, h);
         }
      }
      
      updateClip();
      // Snapped so the clip edge falls on a whole pixel.
      clipRect.setWidth(snapSizeX(contentWidth));
      clipRect.setHeight(snapSizeY(contentHeight));
   }
   
   private void updateClip() {
   }

   /**
    * Places cmp at the given point and recursively places its chained successors, returning the
    * union of the bounds used. An ACTION's "passon" target is stacked below it only when that
    * target is also an ACTION. A FILTER's "pass" target is placed to its right at the same top.
    * Any other category is placed alone. Example: a FILTER at x = 34 with width 200 puts its
    * target at x = 288, and an ACTION 40 high at y = 100 puts its next ACTION at y = 161.
    */
   private Bounds relayout(WorkflowMapComponentView cmp, final double contentX, final double contentY,final List<WorkflowMapComponentView> lstUpdated ) {
      final double FILTER_TO_ACTION_GAP = 54;
      final double ACTION_TO_ACTION_GAP = 21;
      double dW = 0;
      double dH = 0;
     
      WorkflowMapComponentView nodeTmp = null;
      WorkflowMapComponentOutput outputCurrent = null;

      cmp.setLocation(contentX, contentY, false);
      dW = cmp.prefWidth(-1);
      // The height is asked for the chosen width, so width-dependent content gets a matching
      // height.
      dH = cmp.prefHeight(dW);
      BoundingBox box = new BoundingBox(contentX, contentY, dW, dH);
      Bounds boundsChild = null;
      nodeTmp = cmp;
      switch (cmp.getComponentModel().getCategory()) {
         case ACTION:
            outputCurrent = nodeTmp.getOutputNodeWithUID("passon");
            nodeTmp = getSkinnable().getDestination(outputCurrent);
            if (nodeTmp != null && nodeTmp.getComponentModel().getCategory() == WorkflowComponentCategoryType.ACTION) {
               boundsChild = relayout(nodeTmp, contentX, (box.getMaxY()) + ACTION_TO_ACTION_GAP, lstUpdated);
               double dMinX = Math.min(box.getMinX(), boundsChild.getMinX());
               double dMinY = Math.min(box.getMinY(), boundsChild.getMinY());
               box = new BoundingBox(dMinX, dMinY, Math.max(box.getMaxX(), boundsChild.getMaxX()) - dMinX,
                     Math.max(box.getMaxY(), boundsChild.getMaxY()) - dMinY);
            }
            break;
         case FILTER:
            outputCurrent = nodeTmp.getOutputNodeWithUID("pass");
            nodeTmp = getSkinnable().getDestination(outputCurrent);
            if (nodeTmp != null) {
               boundsChild = relayout(nodeTmp, box.getMaxX() + FILTER_TO_ACTION_GAP, box.getMinY(), lstUpdated);
               double dMinY = Math.min(contentY, boundsChild.getMinY());
               // The box starts at the filter's left edge and ends at the right edge of its
               // target's subtree.
               box = new BoundingBox(contentX, dMinY, (boundsChild.getMaxX() - contentX),
                     Math.max(box.getMaxY(), boundsChild.getMaxY()) - dMinY);
            }
            break;
         default:
               break;
      }  
      // Added only after its successors, so every component placed by the recursion is marked as
      // done before the callers continue.
      lstUpdated.add(cmp);
      return box;
   }
   /**
    * Places the initial container at the content origin and the error container to its right. It
    * then walks the chain that starts at the initial container's "INITIAL" output, and finally
    * places each component that walk did not reach. Each chain head starts at the left inset, 34
    * below the previous bounds.
    */
   private void relayoutToSuggested(final double contentX, final double contentY, final double contentWidth,
         final double contentHeight) {
      
    
      final double NORMAL_GAP = 34;
      double dX = contentX;
      double dY = contentY;
      double dH = 0;
      List<WorkflowMapComponentView> lstUpdated = new ArrayList<WorkflowMapComponentView>();
      WorkflowMapComponentView cmpCurrent = null;
      WorkflowMapComponentOutput outputCurrent = null;
      if (getSkinnable().getPaneInitialContainer() != null) {
         getSkinnable().getPaneInitialContainer().setLocation(dX, dY, false);
         dH  = Math.max(dH,getSkinnable().getPaneInitialContainer().prefHeight(-1));
         dX += getSkinnable().getPaneInitialContainer().prefWidth(-1) + NORMAL_GAP;
         outputCurrent = getSkinnable().getPaneInitialContainer().getOutputNodeWithUID("INITIAL");
      }
      
      if (getSkinnable().getPaneGeneralErrorContainer() != null) {
         getSkinnable().getPaneGeneralErrorContainer().setLocation(dX, dY, false);
         dH  = Math.max(dH,getSkinnable().getPaneGeneralErrorContainer().prefHeight(-1));
      }
      // The chain starts below the taller container. For example, heights 80 and 120 give dY =
      // 154; with no container, dH is 0 and dY is 0.
      dY = dH + (dH == 0 ? 0 :NORMAL_GAP);
      do {
         cmpCurrent = getSkinnable().getDestination(outputCurrent);
         // The walk stops when an output has no destination or leads back to the component that
         // owns it.
         if (cmpCurrent == null || cmpCurrent.getComponentModel().getVIID().equals(outputCurrent.getComponentVIID())) {
            break;
         }
         // A component already placed through a filter branch is not placed again, but the walk
         // continues from its "passon" output.
         if (lstUpdated.contains(cmpCurrent)) {
            outputCurrent = cmpCurrent.getOutputNodeWithUID("passon");
            continue;
         }
         Bounds b = relayout(cmpCurrent, contentX+SUGGESTED_LEFT_INSET, dY, lstUpdated);
         outputCurrent = cmpCurrent.getOutputNodeWithUID("passon");
         dY = b.getMaxY() + NORMAL_GAP;
      } while(true);

      /**
       * Handling free floating components
       */
      for (WorkflowMapComponentView cmp:getSkinnable().UIComponents())  {
         if (lstUpdated.contains(cmp)==false) {
            outputCurrent=null;
            cmpCurrent = cmp;
            do {
               if (lstUpdated.contains(cmpCurrent) == false) {
                  Bounds b = relayout(cmpCurrent, contentX+SUGGESTED_LEFT_INSET, dY, lstUpdated);
                  dY = b.getMaxY() + NORMAL_GAP;
               }
               outputCurrent = cmpCurrent.getOutputNodeWithUID("passon");
               
               cmpCurrent = getSkinnable().getDestination(outputCurrent);
            } while (cmpCurrent == null ? false : cmpCurrent.getComponentModel().getVIID().equals((outputCurrent==null?"":outputCurrent.getComponentVIID()))==false);
         } 
            
      }
   }

   /**
    * Remove element from registry.
    */
   private void removeComponentListeners(List<? extends WorkflowMapComponentView> list) {
      for (WorkflowMapComponentView cmp : list) {
         // The lookup returns the instance stored by initComponentListeners; the mouse handler is
         // the shared one, so both removals match what was added.
         cmp.locationChangeProperty().removeListener(getListenerWorkflowComponent().get(cmp));
         cmp.removeEventHandler(MouseEvent.MOUSE_ENTERED, getListenerMouseEnterComponent());
         getListenerWorkflowComponent().remove(cmp);
      }
   }

   private void removeOpacityListener(Node node) {
      // Removing the registry entry first makes repeated calls, or calls for a node that was never
      // registered, do nothing.
      ChangeListener<Number> listener = getListenerOpacity().remove(node);
      if (listener != null) {
         node.opacityProperty().removeListener(listener);
      }
   }

   /**
    * Returns the behavior of the skin. Facade for cast to {@link StationWorkflowViewBehavior}.
    */
   public StationWorkflowViewBehavior getBehavior() {
      // The constructor always assigns a StationWorkflowViewBehavior to this final field, so the
      // cast holds.
      return (StationWorkflowViewBehavior) behavior;
   }
}
