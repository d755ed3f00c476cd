/*
 * Builds a workflow map editor: a toolbar row above a zoomable scroll area that holds the map view
 * supplied by a subclass. Every part is created lazily by its getter, and the constructor starts
 * the whole chain through getPaneContent. The view's zoom is bound to the scroll pane's zoom, so
 * the zoom buttons only change the scroll pane and the view follows. Each change to the view's
 * latest change time is passed to the listener returned by getInvalidationListener. Subclasses
 * decide through hasSources whether an add-source button appears.
 */
package se.obmevo.corbit.client;

import javafx.css.PseudoClass;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import se.obmevo.corbit.client.workflow.control.WorkflowMapView;
import se.obmevo.corbit.common.WorkflowMapModel;
import se.obmevo.fx.AChangePane;
import se.obmevo.fx.LFXUtil;
import se.obmevo.fx.RoundButton;
import se.obmevo.fx.ZoomableScrollPane;

public abstract class WorkflowMapPane extends AChangePane {
	
	private VBox 		mpnlContent;

	private HBox 		mpnlWorkflowControlButtons;

	private HBox 		mpnlWorkflowZoom;
	
	private RoundButton	mbtnZoomIn;
	
	private RoundButton mbtnZoomReset;
	
	private RoundButton mbtnZoomOut;

	private ZoomableScrollPane 	mpnlWorkflowMapScroll;

	private WorkflowMapView		mpnlWorkflowMap;
	
	
	public WorkflowMapPane() {
		setMaxSize (Double.MAX_VALUE, Double.MAX_VALUE);
		
		getStyleClass().add("workflow-map-layout-container");
		 
		// Building the content here also creates the toolbar, the scroll pane and the map view, so
		// getPaneView below returns the existing view.
		getChildren().add (getPaneContent());
		
		getPaneView().dropNodeProperty().set (this);
	}
	
	@Override
	protected void clearImpl() {
		
	}
	
	/**
	 * Called once, from getPaneView, which first runs while the constructor builds the content.
	 */
	protected abstract WorkflowMapView createPaneView ();
		
	public RoundButton getButtonZoomIn() {
		if (mbtnZoomIn == null) {
			mbtnZoomIn = new RoundButton (22);
			mbtnZoomIn.setGraphic(LFXUtil.createCircleIconPane (16, new String[] { "zoom-in", }));
			mbtnZoomIn.setOnMouseClicked(e -> zoomIn());
		}
		return mbtnZoomIn;
	}
	
	public RoundButton getButtonZoomOut() {
		if (mbtnZoomOut == null) {
			mbtnZoomOut = new RoundButton (22);
			mbtnZoomOut.setGraphic (LFXUtil.createCircleIconPane (16, new String[] { "zoom-out", }));
			mbtnZoomOut.setOnMouseClicked(e -> zoomOut());
		}
		return mbtnZoomOut;
	}
	
	public RoundButton getButtonZoomReset() {
		if (mbtnZoomReset == null) {
			mbtnZoomReset = new RoundButton (22);
			mbtnZoomReset.setGraphic (LFXUtil.createCircleIconPane (12, new String[] { "zoom-reset", }));
			// Resetting only the scroll pane is enough, because the view's zoom property is bound
			// to it.
			mbtnZoomReset.setOnMouseClicked (e -> getPaneScroll().setZoom (1.0));
		}
		return mbtnZoomReset;
	}
	
	protected VBox getPaneContent() {
		if (mpnlContent == null) {
			mpnlContent = new VBox();
			
			mpnlContent.getStyleClass().add("content");
			
			mpnlContent.getChildren().add(getPaneControlButtons());
			
			mpnlContent.getChildren().add(getPaneScroll());
			// Lets the map area take all vertical space left under the toolbar.
			VBox.setVgrow(getPaneScroll(), Priority.ALWAYS);
		}
		
		return mpnlContent;
	}
	
	private HBox getPaneControlButtons() {
		if (mpnlWorkflowControlButtons == null) {
			mpnlWorkflowControlButtons = new HBox();
			mpnlWorkflowControlButtons.getStyleClass().add("workflow-control-buttons");
			
			// hasSources is read only once, when the toolbar is first built, so the source
			// button's presence is fixed after construction.
			if (hasSources())
				mpnlWorkflowControlButtons.getChildren().add(getPaneView().getButtonAddSource());
			
			mpnlWorkflowControlButtons.getChildren().add (getPaneView().getButtonAddFilter());
			mpnlWorkflowControlButtons.getChildren().add (getPaneView().getButtonAddAction());
			mpnlWorkflowControlButtons.getChildren().add (getPaneView().getToggleShowWorkflowErrorHandling());
			// Insets are top, right, bottom, left: 21 to the left of the toggle and 13 to its
			// right.
			HBox.setMargin (getPaneView().getToggleShowWorkflowErrorHandling(), new Insets(0.0, 13.0, 0.0, 21.0));
			
			mpnlWorkflowControlButtons.getChildren().add (getPaneWorkflowZoom());
			// Together with the zoom box's unbounded max width and right alignment, this pushes
			// the zoom buttons to the right edge of the toolbar.
			HBox.setHgrow (getPaneWorkflowZoom(), Priority.ALWAYS);			
		}
		return mpnlWorkflowControlButtons;
	}
	
	protected ZoomableScrollPane getPaneScroll() {
		// The field is assigned before getPaneView is called below, so when getPaneView calls back
		// into this getter it returns the new pane instead of recursing.
		if (mpnlWorkflowMapScroll == null) {
			mpnlWorkflowMapScroll = new ZoomableScrollPane();
			mpnlWorkflowMapScroll.getStyleClass().add("station-workflow-view-scroll");
			
			// Sets the "childfocused" pseudo-class on the scroll pane while the map view has
			// focus, so CSS can style the frame.
			getPaneView().focusedProperty().addListener((observable, oldValue, newValue) -> {
				final PseudoClass PSEUDO_CLASS_CHILD_SELECTED = PseudoClass.getPseudoClass("childfocused");
				mpnlWorkflowMapScroll.pseudoClassStateChanged (PSEUDO_CLASS_CHILD_SELECTED, newValue);
			});
			
			// The view is wrapped in a FlowPane, which becomes the scroll pane's content.
			FlowPane sp = new FlowPane();
			sp.getChildren().add (getPaneView());
			
			mpnlWorkflowMapScroll.setContent (sp);
		}
		
		return mpnlWorkflowMapScroll;
	}
	
	protected WorkflowMapView getPaneView() {
		// As in getPaneScroll, the field is set before getPaneScroll is called, so the two getters
		// can call each other in either order and still stop.
		if (mpnlWorkflowMap == null) {
			mpnlWorkflowMap = createPaneView ();
			mpnlWorkflowMap.latestChangeTimeProperty().addListener(getInvalidationListener());
			
			mpnlWorkflowMap.zoomProperty().bind (getPaneScroll().zoomProperty());
		}
		return mpnlWorkflowMap;
	}

	private HBox getPaneWorkflowZoom() {
		if (mpnlWorkflowZoom == null) {
			mpnlWorkflowZoom = new HBox();
			mpnlWorkflowZoom.setAlignment(Pos.CENTER_RIGHT);
			mpnlWorkflowZoom.setMaxWidth(Double.MAX_VALUE);
			
			mpnlWorkflowZoom.getChildren().add (getButtonZoomOut());
			mpnlWorkflowZoom.getChildren().add (getButtonZoomReset());
			mpnlWorkflowZoom.getChildren().add (getButtonZoomIn());
		}
		
		return mpnlWorkflowZoom;
	}
	
	public WorkflowMapModel getWorkflowMap() {
		return getPaneView().getUpdatedWorkflowMap();
	}
	
	/**
	 * Called while the toolbar is built during construction.
	 */
	protected abstract boolean hasSources(); 
	
	public void setWorkflowMap (WorkflowMapModel map) {
		getPaneView().setWorkflowMap (map);
	}
	
	public void zoomIn() {
		// Steps up by 0.1 with a ceiling of 3.0, for example 2.95 becomes 3.0 instead of 3.05.
		getPaneScroll().setZoom(Math.min(3.0, getPaneScroll().getZoom() + 0.1));		
	}
	
	public void zoomOut() {
		// Steps down by 0.1 with a floor of 0.1, for example 0.15 becomes 0.1 instead of 0.05.
		getPaneScroll().setZoom(Math.max(0.1, getPaneScroll().getZoom() - 0.1));
	}
}
