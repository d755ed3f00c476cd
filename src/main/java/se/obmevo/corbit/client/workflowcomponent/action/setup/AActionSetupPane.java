package se.obmevo.corbit.client.workflowcomponent.action.setup;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import se.obmevo.DestinationModel;
import se.obmevo.corbit.client.AWorkflowComponentSetupPane;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.action.ActionDestinationSetupPane;
import se.obmevo.corbit.client.action.ActionSourceSetupPane;
import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.fx.AChangePane;

/**
 * Base setup pane for actions. The source and destination panes are created lazily, and only panes
 * that already exist are read from or written to the model.
 */
public abstract class AActionSetupPane extends AWorkflowComponentSetupPane<AWorkflowActionModel> {

	/** The {@link ActionSourceSetupPane}. */
	private ActionSourceSetupPane mpnlSource;
	
	/** The {@link ActionDestinationSetupPane}. */
	protected ActionDestinationSetupPane mpnlDestination;

	/** Constructor. */
	public AActionSetupPane() {
		super();
		
		// Fill the available grid width
		GridPane.setFillWidth(this, true);
		GridPane.setHgrow(this, Priority.ALWAYS);
	}

	/**
	 * Returns a new instance of the ActionDestinationPane.
	 * @return The ActionDestinationPane
	 */
	protected ActionDestinationSetupPane createActionDestinationPane() {
		return new ActionDestinationSetupPane();
	}

	/**
	 * Creates a new HBox.
	 * @return The new HBox
	 */
	protected HBox createHBox() { 
		HBox box = new HBox();
		box.setSpacing(8);
		return box;
	}

	/**
	 * Creates a ScrollPane with the specified content.
	 * @param node The content
	 * @return The scroll pane
	 */
	protected ScrollPane createScroll(Node node) {
		final ScrollPane scroll = new ScrollPane();
		scroll.setFitToHeight(true);
		scroll.setFitToWidth(true);
		// Only a Region accepts padding, so any other content is added without it.
		if (node instanceof Region) {
			((Region) node).setPadding(new Insets(8, 2, 2, 2));
		}
		scroll.setContent(node);
		return scroll;
	}

	/**
	 * Creates a side label for the specified unit.
	 * @param strText The label text
	 * @return The new label
	 */
	protected Node createUnitLabel(String strText) {
		Label lblL = new Label(strText);
		lblL.getStyleClass().add("label-unit");
		return lblL;
	}

	/**
	 * Creates a new VBox.
	 * @return The new VBox
	 */
	protected VBox createVBox() {
		VBox box = new VBox();
		box.setSpacing(8);
		return box;
	}

	/** 
	 * {@inheritDoc}
	 * <br> This subclass quietly sets 
	 * the source and destination user interface from an action model.
	 */
	@Override
	protected void dataModelChanged(AWorkflowActionModel mod) {

		// The checks test the fields, not the getters, because calling a getter would create a
		// pane the subclass never shows.
		if (mpnlSource != null) 
			getPaneSource().setSource(mod.getActionSource());

		if (mpnlDestination != null) {
			try {
				// The destination is parsed from the model's flat properties. On failure the error
				// is only printed and the pane keeps its previous values.
				getPaneDestination().setDestination(
						DestinationModel.parseDestination(mod.getModelProperties(), null));
			} catch (XPathExpressionException | IllegalArgumentException | IOException e) {
				e.printStackTrace();
			}
		}
		
		super.dataModelChanged(mod);
	}

	/** 
	 * {@inheritDoc}
	 * <br> This subclass quietly saves 
	 * the source and destination user interface to an action model.
	 */
	@Override
	protected void updateToDataModel(AWorkflowActionModel mod) {
		if (mpnlSource != null)
			mod.setActionSource(getPaneSource().getSource());
		
		if (mpnlDestination != null) {
			// The destination is exported into a fresh map that is then merged into the model
			// properties.
			final Map<String, String> map = new HashMap<>();
			try {
				DestinationModel.exportDestination(getPaneDestination().getDestinationFromUI(),
						map, null);
			} catch (TransformerException | IOException e) {
				e.printStackTrace();
			}
			// This also runs when the export threw, so any entries filled before the failure are
			// still written.
			mod.setModelProperties(map, false, false);
		}
		
		super.updateToDataModel(mod);
	}

	/**
	 * Returns the {@link ActionDestinationSetupPane}.
	 * @return The destination setup pane
	 */
	protected ActionDestinationSetupPane getPaneDestination() {
		// The pane is created once. Transfer components are registered only for the inputs shown
		// at creation time, each under a fixed key.
		if (mpnlDestination == null) {
			mpnlDestination = createActionDestinationPane();
			mpnlDestination.setMaxWidth(Double.MAX_VALUE);
			GridPane.setHgrow(mpnlDestination, Priority.ALWAYS);
			// Any edit inside the destination pane is reported as a change of this pane.
			mpnlDestination.addEventHandler(AChangePane.InvalidatedEvent.INVALIDATED_TYPE,
					evt -> fireChange());
			
			// Register the shown destination inputs as transfer components
			if (mpnlDestination.getPaneDestination().isShowingFileName()) {
				CorbitClientUtil.registerGeneralTransferComponent(mpnlDestination
						.getPaneDestination().getInputFileName(), this, "action.destination.fileName", null);
			}
			if (mpnlDestination.getPaneDestination().isShowingKeepFolderStructure()) {
				CorbitClientUtil.registerGeneralTransferComponent(mpnlDestination
						.getPaneDestination().getToggleKeepFolderStructure(), this,
						"action.destination.keepFolderStructure", null);
			}
			if (mpnlDestination.getPaneDestination().isShowingOverwrite()) {
				CorbitClientUtil.registerGeneralTransferComponent(mpnlDestination
						.getPaneDestination().getToggleOverwrite(), this,
						"action.destination.overwrite", null);
			}
			if (mpnlDestination.getPaneDestination().isShowingRootFolder()) {
				CorbitClientUtil.registerGeneralTransferComponent(mpnlDestination
						.getPaneDestination().getInputRootFolder(), this,
						"action.destination.rootFolder", null);
			}
			if (mpnlDestination.getPaneDestination().isShowingRoutingFolder()) {
				CorbitClientUtil.registerGeneralTransferComponent(mpnlDestination
						.getPaneDestination().getInputRoutingFolder(), this,
						"action.destination.routingFolder", null);
			}
			if (mpnlDestination.getPaneDestination().isShowingSafetyLocalFolder()) {
				CorbitClientUtil.registerGeneralTransferComponent(mpnlDestination
						.getPaneDestination().getInputSafetyLocalFolder(), this,
						"action.destination.safetyLocalFolder", null);
			}
		}
		return mpnlDestination;
	}

	/**
	 * Returns the {@link ActionSourceSetupPane}.
	 * @return The source setup pane
	 */
	protected ActionSourceSetupPane getPaneSource() {
		// The pane is created once, and its edits are reported as changes of this pane.
		if (mpnlSource == null) {
			mpnlSource = new ActionSourceSetupPane();
			mpnlSource.setMaxWidth(Double.MAX_VALUE);
			GridPane.setHgrow(mpnlSource, Priority.ALWAYS);
			mpnlSource.addEventHandler(AChangePane.InvalidatedEvent.INVALIDATED_TYPE,
					evt -> fireChange());
		}
		return mpnlSource;
	}
	
	/**
	 * {@inheritDoc}
	 * <br> This subclass expands or collapses any internal
	 * setup panes if they contain the node to expand.
	 * @see #getPaneDestination()
	 */
	@Override
	protected void highlightChanged(Node nodeOld, Node nodeNew) {
		super.highlightChanged(nodeOld, nodeNew);
		
		// The destination pane is expanded only while the newly highlighted node is one of its
		// shown inputs; otherwise it is collapsed.
		boolean fDestinationExpanded = false;
		// This is skipped when no destination pane exists, so highlighting never creates one.
		if (mpnlDestination != null) {
			if (getPaneDestination().getPaneDestination().isShowingFileName() 
					&& getPaneDestination().getPaneDestination().getInputFileName().equals(nodeNew))
				fDestinationExpanded = true;
			if (getPaneDestination().getPaneDestination().isShowingKeepFolderStructure()
					&& getPaneDestination().getPaneDestination().getToggleKeepFolderStructure()
					.equals(nodeNew))
				fDestinationExpanded = true;
			if (getPaneDestination().getPaneDestination().isShowingOverwrite()
					&& getPaneDestination().getPaneDestination().getToggleOverwrite()
					.equals(nodeNew))
				fDestinationExpanded = true;
			if (getPaneDestination().getPaneDestination().isShowingRootFolder()
					&& getPaneDestination().getPaneDestination().getInputRootFolder()
					.equals(nodeNew))
				fDestinationExpanded = true;
			if (getPaneDestination().getPaneDestination().isShowingRoutingFolder()
					&& getPaneDestination().getPaneDestination().getInputRoutingFolder()
					.equals(nodeNew))
				fDestinationExpanded = true;
			if (getPaneDestination().getPaneDestination().isShowingSafetyLocalFolder()
					&& getPaneDestination().getPaneDestination().getInputSafetyLocalFolder()
					.equals(nodeNew))
				fDestinationExpanded = true;
			
			getPaneDestination().setExpanded(fDestinationExpanded);
		}
	}
}
