/*
 * Builds the main client window: a navigator column on the left (logo, a scrollable list of
 * buttons, a user-guide button) and a content area that shows the selected navigator item. The
 * constructor fills the item list before it adds the main content, because the navigator creates
 * its buttons from that list only once, when it is first built. Selecting an item rebinds two
 * properties that the content area's center and bottom are bound to, so that item's visual and
 * controller nodes appear there. Files dragged onto the scene are checked, shown under a fading
 * drop cover, and imported one by one after the drop.
 */
package se.obmevo.corbit.client;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.input.DragEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import se.obmevo.corbit.client.dashboard.DashboardPane;
import se.obmevo.corbit.client.integration.IntegrationPane;
import se.obmevo.corbit.client.login.LoginProgressPane;
import se.obmevo.corbit.client.systembucket.SystemBucketListPane;
import se.obmevo.corbit.client.user.UserListPane;
import se.obmevo.corbit.client.workflow.WorkflowListPane;
import se.obmevo.fx.BTooltip;
import se.obmevo.fx.LBorderPane;
import se.obmevo.fx.LFXUtil;
import se.obmevo.fx.NavigatorButton;
import se.obmevo.fx.NavigatorItem;
import se.obmevo.fx.util.AlertUtil;
import se.obmevo.util.TextUtil;

public class CorbitClientPane extends StackPane {

	/**
	 * Both fades are created on first use and reused for every drag, and both target the drop
	 * cover.
	 */
	private FadeTransition			mfadeInDnD;
	private FadeTransition			mfadeOutDnD;
	/**
	 * Ordered list of navigator items; the buttons follow this order, and the item at index 0 is
	 * shown when the pane is built.
	 */
	private List<NavigatorItem>		mlstItem;

	private LBorderPane				mpnlMainContent;
	private LBorderPane				mpnlNavigatorContainer;
	private StackPane				mpnlLogoContainer;
	private Region					mpnlLogo;
	private ScrollPane				mscrollNavigator;
	private NavigatorPane			mpnlNavigator;
	private LBorderPane				mpnlContent;
	private WorkflowListPane		mpnlWorkflowList;
	private CorbitTransferImportCover	mpnlDropCover;
	/**
	 * Follows the selected item's visual node; the content pane's center is bound to it, so a new
	 * selection changes the center.
	 */
	private ObjectProperty<Node> mpropVisualNavigationNode;
	/**
	 * Follows the selected item's controller node; the content pane's bottom is bound to it.
	 */
	private ObjectProperty<Node> mpropControllerNavigationNode;
	private HBox					mpnlManual;
	private Button					mbtnManual;
	private NavigatorItem			mitemOverview;

	public CorbitClientPane() {
		// Alt + quadruple click shows debug
		addEventHandler(MouseEvent.MOUSE_CLICKED, (evt) -> {
			if (evt.getClickCount() == 4 && evt.isAltDown()) {
				CorbitClient.showDebug();
			}
		});

		getStyleClass().add("main-content");

		// Dashboard
		getItems().add(getNavigatorItemOverview());

		// Workflows
		getItems().add(createNavigatorItem(LoginProgressPane.stationTotalCountProperty(), LoginProgressPane.stationLoadedCountProperty(), TextUtil.get("workflows"), getPaneWorkflowList(), TransferType.WORKFLOW));
		// Sources
		getItems().add(createNavigatorItem(LoginProgressPane.sourceTotalCountProperty(), LoginProgressPane.sourceLoadedCountProperty(), TextUtil.get("sources"), CorbitClientUtil.getSourceList(),
				TransferType.SOURCE));
		// Filters
		getItems().add(createNavigatorItem(LoginProgressPane.filterTotalCountProperty(), LoginProgressPane.filterLoadedCountProperty(), TextUtil.get("filters"), CorbitClientUtil.getFilterList(),
				TransferType.FILTER));
		// Action
		getItems().add(createNavigatorItem(LoginProgressPane.actionTotalCountProperty(), LoginProgressPane.actionLoadedCountProperty(), TextUtil.get("actions"), CorbitClientUtil.getActionList(),
				TransferType.ACTION));
		// SystemBuckets
		NavigatorItem item = new NavigatorItem(TextUtil.get("systemBuckets"), new SystemBucketListPane(), null);
		// The system bucket model list is passed as the dependency, so the count is recomputed
		// whenever entries are added or removed.
		item.countProperty().bind(Bindings.createIntegerBinding(() -> {
			return CorbitClientUtil.getSystemBucketManager().getDataModels().size();
		}, CorbitClientUtil.getSystemBucketManager().getDataModels()));
		getItems().add(item);

		// Common Resources
		getItems().add(new NavigatorItem(TextUtil.get("commonResources"), new CommonResourcesPane(), null));

		// Integrations
		getItems().add(new NavigatorItem(TextUtil.get("integrations"), new IntegrationPane(), null));

		// Users
		getItems().add(createNavigatorItem(LoginProgressPane.userTotalCountProperty(), LoginProgressPane.userLoadedCountProperty(), TextUtil.get("users"), new UserListPane(), TransferType.USER));

		// Must come after all items are added: building the main content builds the navigator,
		// which makes buttons only for the items present at that moment.
		getChildren().add(getPaneMainContent());

		// Handle background DnD
		sceneProperty().addListener((ChangeListener<Scene>) (observable, oldScene, newScene) -> {
			// The scene is null while the pane is detached, so drag handlers are installed on each
			// new scene the pane joins, and drops anywhere in that window reach them.
			if (newScene != null) {
				initDnD(newScene);
			}
		});

		// Select first navigator item
		showContent(getItems().get(0));

	}

	private ObjectProperty<Node> controllerNavigationNodeProperty() {
		if (mpropControllerNavigationNode == null) {
			mpropControllerNavigationNode = new SimpleObjectProperty<Node>(this, "controller navigation node");
		}
		return mpropControllerNavigationNode;
	}

	/**
	 * Clicking the button shows the item that the button carries, read back from the event source.
	 */
	private NavigatorButton createNavigatorButton(NavigatorItem item) {
		CorbitNavigatorButton btn = new CorbitNavigatorButton(item);
		btn.setMaxWidth(Double.MAX_VALUE);
		btn.setAlignment(Pos.CENTER_LEFT);
		btn.pseudoClassStateChanged(PseudoClass.getPseudoClass("left"), true);

		btn.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent evt) {
				showContent(((NavigatorButton) evt.getSource()).getItem());
			}
		});
		return btn;
	}

	/**
	 * Ties an item to a pair of loading counters: the count shows the total, and the subtitle
	 * shows loading progress. The text is empty when loaded equals total (also when both are 0).
	 * For loaded 3 and total 10 it is the loading text plus " (3 / 10)…". For a total of 0 with
	 * loaded 2 it is the loading text plus "…".
	 */
	private CorbitTransferableNavigatorItem createNavigatorItem(IntegerProperty totalCountProperty, IntegerProperty loadedCountProperty, String strTitle, CorbitTransferNavigatorContent nodeRegularContent, TransferType type) {
		Label lblLoading = new Label();
		CorbitTransferableNavigatorItem item = null;
		lblLoading.textProperty().bind(Bindings.createStringBinding(() -> {
			return loadedCountProperty.get() == totalCountProperty.get() ? "" : TextUtil.get("loading") + (totalCountProperty.get() > 0 ? " (" + loadedCountProperty.get() + " / " + totalCountProperty.get() + ")" : "") + "…";
		}, loadedCountProperty, totalCountProperty));
		item = new CorbitTransferableNavigatorItem(strTitle, nodeRegularContent, lblLoading, type);
		item.countProperty().bind(totalCountProperty);
		item.subTitleProperty().bind(lblLoading.textProperty());
		item.loadingProperty().bind(
				Bindings.createFloatBinding(() -> {
					// Progress is 0 when the total is 0, -1 when nothing is loaded yet, and
					// otherwise a fraction, e.g. 3 of 10 gives 0.3; the 1f forces float division,
					// since int division would give 0.
					return totalCountProperty.get() > 0 ? loadedCountProperty.get() > 0 ? loadedCountProperty.get() * 1f / totalCountProperty.get() : -1f : 0f;
				}, loadedCountProperty, totalCountProperty));
		return item;
	}

	/**
	 * Each file is imported on its own. A failure shows a warning with that file's name and the
	 * exception message, and the loop continues with the remaining files.
	 */
	private void doImport(final List<File> lstFile) {
		for (File file : lstFile) {
			try {
				CorbitClientUtil.doImport(file);
			} catch (Throwable e) {
				AlertUtil.notification(TextUtil.get("dialogTitleError"), TextUtil.get("dialogTextDnDError", file.getName(), e.getLocalizedMessage())).showWarning();
			}
		}

	}

	public Button getButtonManual() {
		if (mbtnManual == null) {
			mbtnManual = new Button();
			BTooltip.register(mbtnManual);
			mbtnManual.setTooltip(new Tooltip(TextUtil.get("userGuide")));
			mbtnManual.getStyleClass().add("borderless");
			mbtnManual.setGraphic(LFXUtil.createCircleIconPane(16, "manual"));
			mbtnManual.setOnMouseClicked((evt) -> {
				CorbitClientUtil.showManual();
			});
		}
		return mbtnManual;
	}

	private CorbitTransferImportCover getDnDCover() {
		if (mpnlDropCover == null) {
			mpnlDropCover = new CorbitTransferImportCover();
			// Starts fully transparent, so the first fade-in rises from 0.
			mpnlDropCover.setOpacity(0d);
		}
		return mpnlDropCover;
	}

	private FadeTransition getDnDFadeIn() {
		if (mfadeInDnD == null) {
			// The fade-in takes 500 ms and the fade-out 200 ms; only the target opacity is fixed
			// here, and the start value is set from the current opacity each time a fade is
			// played.
			mfadeInDnD = new FadeTransition(Duration.millis(500d));
			mfadeInDnD.setCycleCount(1);
			mfadeInDnD.setAutoReverse(false);
			mfadeInDnD.setToValue(1d);
		}
		return mfadeInDnD;
	}

	private FadeTransition getDnDFadeOut() {
		if (mfadeOutDnD == null) {
			mfadeOutDnD = new FadeTransition(Duration.millis(200f));
			mfadeOutDnD.setCycleCount(1);
			mfadeOutDnD.setAutoReverse(false);
			mfadeOutDnD.setToValue(0d);
			// The cover is removed from the children only once the fade-out has finished, so it
			// stays visible while fading; stopping the fade-out does not run this handler.
			mfadeOutDnD.setOnFinished(new EventHandler<ActionEvent>() {

				@Override
				public void handle(ActionEvent event) {
					getChildren().remove(getDnDCover());
				}
			});
		}
		return mfadeOutDnD;
	}

	/**
	 * Created on first use and returned as is, so callers add items to this same list.
	 */
	public List<NavigatorItem> getItems() {
		if (mlstItem == null) {
			mlstItem = new ArrayList<>();
		}
		return mlstItem;
	}
	
	public NavigatorItem getNavigatorItemOverview() {
		if (mitemOverview == null) {
			mitemOverview = new NavigatorItem(TextUtil.get("overview"), new DashboardPane(), null);
		}
		return mitemOverview;
	}

	private LBorderPane getPaneContent() {
		if (mpnlContent == null) {
			mpnlContent = new LBorderPane();
			mpnlContent.getStyleClass().add("data-container");
			// The content area never gets a new node from here: it only follows the two navigation
			// properties that showContent rebinds.
			mpnlContent.centerProperty().bind(visualNavigationNodeProperty());
			mpnlContent.bottomProperty().bind(controllerNavigationNodeProperty());
		}
		return mpnlContent;
	}

	protected Region getPaneLogo() {
		if (mpnlLogo == null) {
			mpnlLogo = new Region();
			mpnlLogo.getStyleClass().add("graphic");
		}
		return mpnlLogo;
	}

	protected StackPane getPaneLogoContainer() {
		if (mpnlLogoContainer == null) {
			mpnlLogoContainer = new StackPane();
			mpnlLogoContainer.setAlignment(Pos.CENTER);
			mpnlLogoContainer.getStyleClass().add("navigator-logo-container");
			mpnlLogoContainer.setMaxWidth(Double.MAX_VALUE);
			mpnlLogoContainer.getChildren().add(getPaneLogo());
		}
		return mpnlLogoContainer;
	}

	private LBorderPane getPaneMainContent() {
		if (mpnlMainContent == null) {
			mpnlMainContent = new LBorderPane();
			mpnlMainContent.getStyleClass().add("main-container");
			mpnlMainContent.setLeft(getPaneNavigatorContainer());
			mpnlMainContent.setCenter(getPaneContent());
		}
		return mpnlMainContent;
	}

	public HBox getPaneManual() {
		if (mpnlManual == null) {
			mpnlManual = new HBox();
			mpnlManual.setMaxHeight(Double.MAX_VALUE);
			mpnlManual.setAlignment(Pos.BOTTOM_LEFT);
			mpnlManual.getChildren().add(getButtonManual());
			VBox.setVgrow(mpnlManual, Priority.ALWAYS);
		}
		return mpnlManual;
	}

	private NavigatorPane getPaneNavigator() {
		if (mpnlNavigator == null) {
			mpnlNavigator = new NavigatorPane();
			// One button per item, made only on this first call.
			for (NavigatorItem item : getItems()) {
				mpnlNavigator.addButton(createNavigatorButton(item));
			}
		}
		return mpnlNavigator;
	}

	protected LBorderPane getPaneNavigatorContainer() {
		if (mpnlNavigatorContainer == null) {
			mpnlNavigatorContainer = new LBorderPane();
			mpnlNavigatorContainer.getStyleClass().add("navigator-container");
			mpnlNavigatorContainer.setTop(getPaneLogoContainer());
			mpnlNavigatorContainer.setCenter(getScrollNavigator());
			mpnlNavigatorContainer.setBottom(getPaneManual());
		}
		return mpnlNavigatorContainer;
	}

	private WorkflowListPane getPaneWorkflowList() {
		if (mpnlWorkflowList == null) {
			mpnlWorkflowList = new WorkflowListPane();
		}
		return mpnlWorkflowList;
	}

	protected ScrollPane getScrollNavigator() {
		if (mscrollNavigator == null) {
			mscrollNavigator = new ScrollPane();
			mscrollNavigator.getStyleClass().addAll("navigator-scroll");
			mscrollNavigator.setContent(getPaneNavigator());
			// Fitting to width together with the buttons' unbounded max width makes them stretch
			// across the navigator.
			mscrollNavigator.setFitToWidth(true);
		}
		return mscrollNavigator;
	}

	/**
	 * Setting these handlers replaces any earlier handlers of the same kind on that scene.
	 */
	private void initDnD(Scene nodeDrop) {
		nodeDrop.setOnDragEntered(new EventHandler<DragEvent>() {

			@Override
			public void handle(DragEvent evt) {
				// The highlight and cover appear only for drags carrying a valid transfer; other
				// drags are consumed without being accepted.
				if (CorbitClientUtil.checkIfDnDContainsValidTransfer(evt)) {
					pseudoClassStateChanged(CorbitClientConstants.PSEUDO_CLASS_DRAG_OVER, true);
					setDropCoverVisible(true);
					evt.acceptTransferModes(TransferMode.ANY);
				}
				evt.consume();
			}
		});

		nodeDrop.setOnDragExited(new EventHandler<DragEvent>() {

			@Override
			public void handle(DragEvent evt) {
				// Exiting always clears the highlight and fades the cover out, whether or not the
				// drag was accepted.
				pseudoClassStateChanged(CorbitClientConstants.PSEUDO_CLASS_DRAG_OVER, false);
				setDropCoverVisible(false);
				evt.consume();
			}
		});

		nodeDrop.setOnDragOver(new EventHandler<DragEvent>() {

			@Override
			public void handle(DragEvent evt) {
				// A drop is delivered only if the drag is accepted on each drag-over, so the
				// validity check is repeated here.
				if (CorbitClientUtil.checkIfDnDContainsValidTransfer(evt)) {
					evt.acceptTransferModes(TransferMode.ANY);
				}
				evt.consume();
			}
		});

		nodeDrop.setOnDragDropped(new EventHandler<DragEvent>() {

			@Override
			public void handle(DragEvent evt) {
				if (CorbitClientUtil.checkIfDnDContainsValidTransfer(evt)) {
					// The file list is read and the drop completed while the dragboard is
					// available; the import runs later through runLater, so it runs after this
					// drop handler has returned.
					final List<File> lstFile = evt.getDragboard().getFiles();
					evt.setDropCompleted(true);
					evt.consume();
					Platform.runLater(() -> {
						doImport(lstFile);
					});
				} else {
					CorbitClient.debug("Drop did not find any valid transfer!");
					evt.setDropCompleted(false);
					evt.consume();
				}
			}
		});
	}

	private void setDropCoverVisible(boolean fShow) {
		if (fShow) {
			getDnDFadeIn().setNode(getDnDCover());
			// Starting from the current opacity lets a reversal continue smoothly, e.g. a fade-out
			// stopped at 0.4 becomes a fade-in from 0.4 to 1.
			getDnDFadeIn().setFromValue(getDnDCover().getOpacity());
			getDnDFadeOut().stop();
			// The cover may still be a child if its fade-out was stopped, so it is added only when
			// missing.
			if (!getChildren().contains(getDnDCover())) {
				getChildren().add(getDnDCover());
			}
			getDnDFadeIn().playFromStart();
		} else {
			getDnDFadeOut().setNode(getDnDCover());
			getDnDFadeOut().setFromValue(getDnDCover().getOpacity());
			getDnDFadeOut().playFromStart();
		}
	}

	public void showContent(NavigatorItem item) {
		// Both properties are rebound rather than set, so the content area keeps following later
		// changes to the chosen item's nodes.
		visualNavigationNodeProperty().unbind();
		visualNavigationNodeProperty().bind(item.visualNodeProperty());
		controllerNavigationNodeProperty().unbind();
		controllerNavigationNodeProperty().bind(item.controllerNodeProperty());
		for (NavigatorButton node : getPaneNavigator().getButtons()) {
			// Only the button whose item equals the shown item is selected; all others are
			// cleared.
			node.setSelected(item != null && item.equals(node.getItem()));
		}
	}

	private ObjectProperty<Node> visualNavigationNodeProperty() {
		if (mpropVisualNavigationNode == null) {
			mpropVisualNavigationNode = new SimpleObjectProperty<Node>(this, "visual navigation node");
		}
		return mpropVisualNavigationNode;
	}
}
