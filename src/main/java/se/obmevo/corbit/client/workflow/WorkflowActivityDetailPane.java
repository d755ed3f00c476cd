/*
 * Shows the live activity of one or more monitored workflows as four sorted lists of rows (queued,
 * suspended, processing and handled), plus a pop-over with details and handling events for a
 * double-clicked row. Managers come in through addWorkflow and leave through removeWorkflow. Both
 * change one observable manager list on the FX thread, and that list's listener wires or unwires
 * each manager's four row lists, loading flags and handled counts. Each pane copies a manager's
 * current rows, follows later changes through shared list listeners, and drops a workflow's rows
 * by its VCID when the manager leaves. A date picker publishes a shared time window for handled
 * rows, and handled rows can be deleted on the server from worker threads.
 */
package se.obmevo.corbit.client.workflow;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;
import javafx.util.StringConverter;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.controlsfx.control.PopOver;
import org.w3c.dom.Element;

import se.obmevo.corbit.client.CorbitClient;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.ServerBridge;
import se.obmevo.corbit.client.manager.WorkflowHandlerManager;
import se.obmevo.corbit.common.HandlingEvent;
import se.obmevo.corbit.common.HandlingEventType;
import se.obmevo.corbit.common.LiveWorkflowModel;
import se.obmevo.corbit.common.WorkflowSetupModel;
import se.obmevo.core.LUtil;
import se.obmevo.fx.AChangePane;
import se.obmevo.fx.BListView;
import se.obmevo.fx.LFXUtil;
import se.obmevo.fx.RoundButton;
import se.obmevo.util.TextUtil;

public class WorkflowActivityDetailPane extends AChangePane
{
	// =======================================================================
	// = MEMBERS
	// =======================================================================
	private transient ListChangeListener<WorkflowActivityRow> mlistenerQueueChange;
	/**
	 * The four row-list listeners are each created once, lazily, and registered on the matching
	 * list of every manager, so doRemove can unregister exactly the instance doAdd registered.
	 */
	private transient ListChangeListener<WorkflowActivityRow> mlistenerProcessingChange;
	private transient ListChangeListener<WorkflowActivityRow> mlistenerSuspendedChange;
	private transient ListChangeListener<WorkflowActivityRow> mlistenerHandledChange;
	/**
	 * Loading listeners move the loading counters by one for each flag change of any manager; one
	 * instance each is shared by all managers.
	 */
	private transient ChangeListener<Boolean> mlistenerCurrentLoading;
	private transient ChangeListener<Boolean> mlistenerHandledLoading;

	/**
	 * Managers currently monitored. Its listener wires each added manager in and each removed one
	 * out, and the list is also the lock held while counts are summed.
	 */
	private transient ObservableList<WorkflowHandlerManager> mlstWorkflowHandlerManager;

	// multiple live workflows scenario
	private ChangeListener<Number> mlistenerFetchAndTotalCount;

	/**
	 * Root content: holds either the no-selection placeholder or the selection pane, swapped as
	 * the manager list becomes non-empty or empty.
	 */
	private VBox mpnlMain;
	private Label mlblTitle;
	private VBox mpnlSelection;
	private DatePicker mdp;
	private Button mbtnToday;
	private RoundButton mbtnHandledMore;
	private CheckMenuItem mitemShowIgnoredItems;
	private CheckMenuItem mitemShowColouredTimes;
	private MenuItem mitemDeleteSelected;
	private MenuItem mitemDeleteAll;
	private Button mbtnUpdate;

	private StackPane mpnlNoSelection;
	//
	// Queue
	private Label mlblQueue;
	private Label mlblQueueCount;
	private BListView<WorkflowActivityRow> mpnlQueue;
	//
	// Suspended
	private Label mlblSuspended;
	private Label mlblSuspendedCount;
	private BListView<WorkflowActivityRow> mpnlSuspended;
	//
	// Processing
	private Label mlblProcessing;
	private Label mlblProcessingCount;
	private BListView<WorkflowActivityRow> mpnlProcessing;
	//
	// Handled
	private Label mlblHandled;
	private Label mlblHandledCount;
	private Label mlblHandledProcessing;
	private BListView<WorkflowActivityRow> mpnlHandled;
	//
	// Loading
	private IntegerProperty mpropertyLoadingCurrent;
	/**
	 * Number of managers currently loading current rows and handled rows; a count label shows a
	 * spinner while its counter is above zero.
	 */
	private IntegerProperty mpropertyLoadingHandled;

	// Detail pop-over
	private PopOver mpopDetail;
	private VBox mpnlDetailInfo;
	private Label mlblDetailInfo;
	private Label mlblDetailWorkflow;
	private Label mlblDetailName;
	private Label mlblDetailSize;
	private Label mlblDetailStatus;
	private Label mlblDetailProcessingTime;
	private Label mlblDetailEvents;
	private BListView<HandlingEvent> mpnlDetail;
	/**
	 * Common width for all key labels in the detail info, the widest preferred width among them,
	 * so the value column lines up.
	 */
	private DoubleBinding mbndDetailInfoWidth;
	private ObservableList<Label> mlstDetailInfoKeyLabel;
	private StackPane mpnlEventsLoading;
	private Label mlblEventsLoading;

	/**
	 * Sums over all managers of handled rows fetched and handled rows known; when the total
	 * exceeds the fetched count, the load-all button shows and the handled count adds an estimate.
	 */
	private IntegerProperty mpropHandledFetchedCount;
	private IntegerProperty mpropHandledTotalCount;
	private Button mbtnLoadAll;
	/**
	 * Row whose events were requested last; a server response for any other row is dropped when it
	 * arrives.
	 */
	private WorkflowActivityRow mrowEvents;

	// =======================================================================
	// = MEMBER CLASSES
	// =======================================================================
	public class WorkflowActivityRowComparator implements Comparator<WorkflowActivityRow>
	{
		/**
		 * Chooses which of the row's times is compared, so each list sorts by the time of its own
		 * stage.
		 */
		private WorkflowActivityType mtype;

		public WorkflowActivityRowComparator(WorkflowActivityType type)
		{
			mtype = type;
		}

		/**
		 * Newest first: sorts descending by the time for this activity type. For example, times
		 * 200 and 100 give a negative result, so the row at 200 comes first.
		 */
		@Override
		public int compare(WorkflowActivityRow o1, WorkflowActivityRow o2)
		{
			return Long.compare(o2.getTime(mtype), o1.getTime(mtype));
		}
	}

	// =======================================================================
	// = CONSTRUCTORS
	// =======================================================================
	public WorkflowActivityDetailPane()
	{
		super();

		getStyleClass().addAll("workflow-activity-detail-pane");
		// Fills the available width; the main pane starts with the no-selection placeholder until
		// a manager is added.
		setMaxWidth(Double.MAX_VALUE);

		// Add content pane
		getChildren().add(getPaneMain());
	}

	// =======================================================================
	// = METHODS Events
	// =======================================================================
	public void addWorkflow(LiveWorkflowModel workflow)
	{
		// The manager is added on the FX thread, so the list listener and the UI work it starts
		// (copying rows, swapping panes, retitling) run there too. The same list is the lock used
		// when counts are summed.
		Platform.runLater(() -> {
			synchronized (workflowHandlerManagers())
			{
				workflowHandlerManagers().add(
						CorbitClientUtil.getLiveWorkflowManager().loadWorkflowHandlerManager(workflow.getVCID()));
			}
		});
	}

	// =======================================================================
	// = METHODS
	// =======================================================================
	private void checkAndAdd(ObservableList<WorkflowActivityRow> lstItem, List<? extends WorkflowActivityRow> lstAdd)
	{
		// only add rows not yet in the list, to avoid double entries
		for (WorkflowActivityRow rowAdd : lstAdd) {
			// Membership uses the row's equals, so a row already present is not added again, for
			// example one that reached the pane through the listener. Each check scans the list,
			// so adding m rows to n costs about n×m comparisons.
			if (!lstItem.contains(rowAdd)) {
				lstItem.add(rowAdd);
			}
		}
	}

	/**
	 * Nothing is reset on clear; the managers and their rows stay as they are.
	 */
	@Override
	protected void clearImpl()
	{
		// nothing to do
	}

	/**
	 * Indeterminate spinner of at most 16 by 16 px, used as the graphic of the count labels while
	 * loading and of the events loading label.
	 */
	public ProgressIndicator createProgress()
	{
		ProgressIndicator progress = new ProgressIndicator();
		progress.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);
		progress.setMaxSize(16, 16);
		return progress;
	}

	protected Callback<ListView<WorkflowActivityRow>, ListCell<WorkflowActivityRow>> createWorkflowActivityRowCellFactory(
			WorkflowActivityType type)
	{
		Callback<ListView<WorkflowActivityRow>, ListCell<WorkflowActivityRow>> cf = new Callback<ListView<WorkflowActivityRow>, ListCell<WorkflowActivityRow>>() {
			@Override
			public ListCell<WorkflowActivityRow> call(ListView<WorkflowActivityRow> cmpList)
			{
				// A new cell per call, rendering the row for this list's activity type.
				final WorkflowActivityRowListCell renderer = new WorkflowActivityRowListCell(type);
				// A double click that is not a popup trigger opens the details for the clicked
				// row. An empty cell passes a null item, and showObjectDetails then hides the
				// pop-over instead.
				renderer.addEventHandler(MouseEvent.MOUSE_CLICKED, evt -> {
					if (!evt.isPopupTrigger())
						if (evt.getClickCount() == 2)
							showObjectDetails(cmpList, renderer.getItem());
				});
				// Each cell takes the list's context menu, so right-clicking a row opens the same
				// menu as the list.
				renderer.contextMenuProperty().bind(cmpList.contextMenuProperty());
				return renderer;
			}
		};
		return (cf);
	}

	/**
	 * Builds the right-aligned item count for a list. For the handled list it adds the rows known
	 * on the server but not fetched: 40 rows shown, 50 fetched and 120 in total give "#40 / 110",
	 * and equal fetched and total give just "#40". The text updates with the item count and both
	 * sums.
	 */
	protected Label createCountLabel(BListView<?> v, boolean fHandled)
	{
		Label lbl = new Label();
		lbl.setAlignment(Pos.CENTER_RIGHT);
		lbl.getStyleClass().addAll("workflow-activity-detail-count-label", "count-label");

		// The handled count follows the handled loading counter; the other three follow the
		// current loading counter.
		IntegerProperty prop = fHandled ? loadingHandledProperty() : loadingCurrentProperty();

		// EXTRA
		lbl.textProperty().bind(Bindings.createStringBinding(
				() -> "#" + v.getItemCount() + ((fHandled && handledTotalCountProperty().get()
						- handledFetchedCountProperty().get() != 0) ? (" / " + (v.getItemCount()
								+ handledTotalCountProperty().get() - handledFetchedCountProperty().get())) : ""),
				v.itemCountProperty(), handledFetchedCountProperty(), handledTotalCountProperty()));

		// Swaps the graphic on the FX thread: a new spinner while the counter is positive, no
		// graphic at zero.
		prop.addListener((o, oldV, newV) -> Platform.runLater(() -> {
			Node n = null;
			if (newV.intValue() > 0)
				n = createProgress();
			lbl.setGraphic(n);
		}));

		return (lbl);
	}

	protected Callback<ListView<HandlingEvent>, ListCell<HandlingEvent>> createDetailCellFactory()
	{
		Callback<ListView<HandlingEvent>, ListCell<HandlingEvent>> cf = new Callback<ListView<HandlingEvent>, ListCell<HandlingEvent>>() {
			@Override
			public ListCell<HandlingEvent> call(ListView<HandlingEvent> data)
			{
				// Cells for handling events; no click handling is attached to them.
				WorkflowActivityRowDetailListCell renderer = new WorkflowActivityRowDetailListCell();
				return (renderer);
			}
		};
		return (cf);
	}

	/**
	 * Plain left-aligned value label for the detail info rows; showObjectDetails fills in its
	 * text.
	 */
	protected Label createDetailValueLabel()
	{
		Label lbl = new Label();
		lbl.setAlignment(Pos.CENTER_LEFT);
		return (lbl);
	}

	protected GridPane createPaneContent()
	{
		GridPane pnl = new GridPane();
		pnl.setHgap(4);
		pnl.setVgap(2);
		return (pnl);
	}

	/**
	 * Builds one key/value row of the detail info. The key label is pinned to the shared width
	 * binding and registered in the key label list that drives that width; the value label takes
	 * the remaining width.
	 */
	private HBox createPaneDetailInfo(String strKey, Label lblValue)
	{
		HBox hb = new HBox(13);
		hb.setMaxWidth(Double.MAX_VALUE);
		hb.setAlignment(Pos.CENTER_LEFT);

		Label lblKey = new Label();
		lblKey.getStyleClass().addAll("label", "key");
		lblKey.minWidthProperty().bind(getBindingDetailInfoWidth());
		lblKey.maxWidthProperty().bind(getBindingDetailInfoWidth());
		// Adding to the list invalidates the width binding, so this key counts toward the maximum.
		detailInfoKeyLabels().add(lblKey);
		lblKey.setText(strKey);
		lblKey.setAlignment(Pos.CENTER_LEFT);

		hb.getChildren().addAll(lblKey, lblValue);

		HBox.setHgrow(lblValue, Priority.ALWAYS);

		return (hb);
	}

	/**
	 * Header row with a bottom border; each caller chooses which child grows.
	 */
	private HBox createTitleBox(Node... rgchild)
	{
		HBox hb = new HBox(5);
		hb.setMaxWidth(Double.MAX_VALUE);
		hb.setAlignment(Pos.CENTER_LEFT);
		hb.getStyleClass().add("title-container-bottom-bordered");
		hb.getChildren().addAll(rgchild);
		return (hb);
	}

	protected Label createTitleLabel(String strTitle)
	{
		Label lbl = new Label();
		lbl.setMaxWidth(Double.MAX_VALUE);
		lbl.setAlignment(Pos.CENTER_LEFT);
		lbl.getStyleClass().addAll("header2");
		lbl.setText(strTitle);
		lbl.setContentDisplay(ContentDisplay.RIGHT);
		return (lbl);
	}

	/**
	 * Disables Today when the picked day is today. Then it publishes the window for the day, from
	 * its start to 23:59:59, as the shared handled min/max time.
	 */
	private void dateChange(LocalDate date)
	{
		getButtonToday().setDisable(date.atStartOfDay().compareTo(LocalDate.now().atStartOfDay()) == 0);
		// adjust times for handled workflow handler managers, when the dates change
		CorbitClientUtil.handledMinMaxTimeProperty()
				.set(new CorbitClientUtil.MinMaxTime(getFromDate(), getToDate()));
	}

	private ObservableList<Label> detailInfoKeyLabels()
	{
		if (mlstDetailInfoKeyLabel == null)
			mlstDetailInfoKeyLabel = FXCollections.observableArrayList();
		return (mlstDetailInfoKeyLabel);
	}

	/**
	 * Hooks a manager's four row lists to the four panes. Each block registers the listener before
	 * copying the current rows, under the pane lock the listener also takes, and checkAndAdd skips
	 * rows already present, so a row seen by both the listener and the copy is added once.
	 */
	private void doAdd(WorkflowHandlerManager mgr)
	{
		synchronized (getPaneQueue())
		{
			mgr.getHandlersQueued().addListener(getListenerHandlerQueueChanged());
			checkAndAdd(getItems(getPaneQueue()), mgr.getHandlersQueued());
		}
		synchronized (getPaneProcessing())
		{
			mgr.getHandlersProcessing().addListener(getListenerHandlerProcessingChanged());
			checkAndAdd(getItems(getPaneProcessing()), mgr.getHandlersProcessing());
		}
		synchronized (getPaneSuspended())
		{
			mgr.getHandlersSuspended().addListener(getListenerHandlerSuspendedChanged());
			checkAndAdd(getItems(getPaneSuspended()), mgr.getHandlersSuspended());
		}
		synchronized (getPaneHandled())
		{
			mgr.getHandlersHandled().addListener(getListenerHandlerHandledChanged());
			checkAndAdd(getItems(getPaneHandled()), mgr.getHandlersHandled());
		}
	}

	/**
	 * Unwires a manager and removes its rows from all four panes by workflow VCID. Listeners go
	 * first, so no new rows of this manager arrive during the purge; matches are collected before
	 * removeAll, so the list is not changed while it is iterated.
	 */
	private void doRemove(WorkflowHandlerManager mgr)
	{
		List<WorkflowActivityRow> lstTRemoveQueue = new ArrayList<WorkflowActivityRow>();
		List<WorkflowActivityRow> lstTRemoveProcessing = new ArrayList<WorkflowActivityRow>();
		List<WorkflowActivityRow> lstTRemoveSuspend = new ArrayList<WorkflowActivityRow>();
		List<WorkflowActivityRow> lstTRemoveHandled = new ArrayList<WorkflowActivityRow>();
		// cache the VCID of the removed manager
		String strVCID = mgr.getWorkflowVCID();

		mgr.getHandlersQueued().removeListener(getListenerHandlerQueueChanged());
		mgr.getHandlersProcessing().removeListener(getListenerHandlerProcessingChanged());
		mgr.getHandlersSuspended().removeListener(getListenerHandlerSuspendedChanged());
		mgr.getHandlersHandled().removeListener(getListenerHandlerHandledChanged());

		synchronized (getPaneQueue())
		{
			// Iterates the sorted view but removes from its source, because the sorted view cannot
			// be changed directly.
			for (WorkflowActivityRow row : getPaneQueue().getItems())
				if (row.getWorkflowVCID().equals(strVCID))
					lstTRemoveQueue.add(row);
			getItems(getPaneQueue()).removeAll(lstTRemoveQueue);
		}
		synchronized (getPaneProcessing())
		{
			for (WorkflowActivityRow row : getPaneProcessing().getItems())
				if (row.getWorkflowVCID().equals(strVCID))
					lstTRemoveProcessing.add(row);
			getItems(getPaneProcessing()).removeAll(lstTRemoveProcessing);
		}
		synchronized (getPaneSuspended())
		{
			for (WorkflowActivityRow row : getPaneSuspended().getItems())
				if (row.getWorkflowVCID().equals(strVCID))
					lstTRemoveSuspend.add(row);
			getItems(getPaneSuspended()).removeAll(lstTRemoveSuspend);
		}
		synchronized (getPaneHandled())
		{
			for (WorkflowActivityRow row : getPaneHandled().getItems())
				if (row.getWorkflowVCID().equals(strVCID))
					lstTRemoveHandled.add(row);
			getItems(getPaneHandled()).removeAll(lstTRemoveHandled);
		}
	}

	/**
	 * Lazily built binding: the largest preferred width among the key labels, recomputed when the
	 * key list changes. Example: keys with widths 40, 72 and 55 give 72 for every key. It depends
	 * only on the list, not on each label's text.
	 */
	protected DoubleBinding getBindingDetailInfoWidth()
	{
		if (mbndDetailInfoWidth == null)
		{
			mbndDetailInfoWidth = Bindings.createDoubleBinding(() -> {
				double dW = 0;
				for (Label lbl : detailInfoKeyLabels())
					dW = Math.max(dW, lbl.prefWidth(-1));
				return (dW);
			}, detailInfoKeyLabels());
		}
		return (mbndDetailInfoWidth);
	}

	private RoundButton getButtonHandledMore()
	{
		if (mbtnHandledMore == null)
		{
			// Round button showing an ellipsis icon turned 90 degrees, so it reads vertically.
			mbtnHandledMore = new RoundButton(22);
			final StackPane gr = LFXUtil.createCircleIconPane(16,
					new String[] { "ellipsis" });
			gr.setRotate(90);
			mbtnHandledMore.setGraphic(gr);
			// The menu holds the two display toggles, a separator, delete-selected bound to the
			// handled list's selection, and delete-all.
			final ContextMenu context = new ContextMenu();
			context.getItems().add(getMenuItemShowIgnoredItems());
			context.getItems().add(getMenuItemShowColouredTimes());
			context.getItems().add(new SeparatorMenuItem());
			context.getItems().add(getMenuItemDeleteSelected(getPaneHandled().getSelectionModel().getSelectedItems()));
			context.getItems().add(getMenuItemDeleteAll());
			mbtnHandledMore.setContextMenu(context);
			mbtnHandledMore.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event)
				{
					// A plain click shows the menu below the button, offset 2 px down, without
					// needing a right-click.
					mbtnHandledMore.getContextMenu().show(mbtnHandledMore, Side.BOTTOM, 0, 2);
				}
			});
		}
		return (mbtnHandledMore);
	}

	private Button getButtonLoadAll()
	{
		if (mbtnLoadAll == null)
		{
			mbtnLoadAll = new Button(TextUtil.get("loadAll"));
			// Shown only while the summed total exceeds the summed fetched count; managed follows
			// visible, so the hidden button frees its space in the header.
			mbtnLoadAll.managedProperty().bind(mbtnLoadAll.visibleProperty());
			mbtnLoadAll.visibleProperty().bind(handledTotalCountProperty().greaterThan(handledFetchedCountProperty()));
			// Asks every monitored manager to fetch all of its handled rows, with
			// Integer.MAX_VALUE as the limit.
			mbtnLoadAll.addEventHandler(ActionEvent.ACTION, evt -> {
				for (WorkflowHandlerManager mod : workflowHandlerManagers())
					mod.loadWorkflowHandledHandlers(Integer.MAX_VALUE, true);
			});
		}
		return (mbtnLoadAll);
	}

	private Button getButtonToday()
	{
		if (mbtnToday == null)
		{
			mbtnToday = new Button(TextUtil.get("today"));
			mbtnToday.addEventHandler(ActionEvent.ACTION, evt -> {
				getDatePicker().setValue(LocalDate.now());
			});
			// Starts disabled because the picker starts at today; dateChange toggles it
			// afterwards.
			mbtnToday.setDisable(true);
		}
		return (mbtnToday);
	}

	private Button getButtonUpdate()
	{
		if (mbtnUpdate == null)
		{
			mbtnUpdate = new Button(TextUtil.get("update"));
			mbtnUpdate.addEventHandler(ActionEvent.ACTION, evt -> {
				// Reloads the handlers of all workflows through the live workflow manager.
				CorbitClientUtil.getLiveWorkflowManager().reloadAllHandlers();
			});
		}
		return (mbtnUpdate);
	}

	private DatePicker getDatePicker()
	{
		if (mdp == null)
		{
			mdp = new DatePicker();

			// Shows and parses dates as yyyy-MM-dd; the instance block sets the prompt text while
			// the converter is being built.
			mdp.setConverter(new StringConverter<LocalDate>() {
				String pattern = "yyyy-MM-dd";
				DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern(pattern);

				{
					mdp.setPromptText(pattern.toLowerCase());
				}

				@Override
				public String toString(LocalDate date)
				{
					if (date != null)
						return dateFormatter.format(date);
					else
						return "";
				}

				@Override
				public LocalDate fromString(String string)
				{
					// Null or empty text gives a null date, which the value listener turns back
					// into the previous date. Any other text must match the pattern, or
					// LocalDate.parse throws.
					if (string == null || string.isEmpty())
						return null;
					return LocalDate.parse(string, dateFormatter);
				}
			});
			// Starts at today, which matches the Today button starting disabled.
			mdp.setValue(LocalDate.now());
			mdp.valueProperty().addListener((o, oldV, newV) -> {
				// Keeps the picker from staying empty: a null value is replaced by the old one,
				// which fires this listener again with a non-null value. getFromDate and getToDate
				// rely on this when they call getValue without a null check.
				if (newV == null)
					mdp.setValue(oldV);
				else
					dateChange(newV);
			});
		}
		return (mdp);
	}

	protected LocalDateTime getFromDate()
	{
		// Start of the picked day at 00:00:00, the lower bound of the handled window.
		return (getDatePicker().getValue().atStartOfDay());
	}

	/**
	 * Maps each row to its handling model's database ID, in list order; an empty list gives an
	 * empty list.
	 */
	private List<Integer> getHandlerIDs(List<WorkflowActivityRow> lstActivityRow)
	{
		List<Integer> lstID = new ArrayList<Integer>();
		for (WorkflowActivityRow row : lstActivityRow)
			lstID.add(row.getHandlingModel().getDatabaseID());
		return (lstID);

	}

	/**
	 * Returns the list that accepts edits: the source under a SortedList, which itself rejects
	 * changes, or the items list unchanged. Rows added to the source show up sorted in the view.
	 */
	@SuppressWarnings("unchecked")
	public ObservableList<WorkflowActivityRow> getItems(BListView<WorkflowActivityRow> lst)
	{
		if (lst.getItems() instanceof SortedList)
			return ((ObservableList<WorkflowActivityRow>) ((SortedList<WorkflowActivityRow>) lst.getItems()).getSource());
		else
			return (lst.getItems());
	}

	protected Label getLabelDetailEvents()
	{
		if (mlblDetailEvents == null)
		{
			mlblDetailEvents = new Label();
			mlblDetailEvents.setMaxWidth(Double.MAX_VALUE);
			mlblDetailEvents.setAlignment(Pos.CENTER_LEFT);
			mlblDetailEvents.getStyleClass().addAll("header2");
			mlblDetailEvents.setText(TextUtil.get("handlingEvents"));
		}
		return (mlblDetailEvents);
	}

	protected Label getLabelDetailInfo()
	{
		if (mlblDetailInfo == null)
		{
			mlblDetailInfo = new Label();
			mlblDetailInfo.setMaxWidth(Double.MAX_VALUE);
			mlblDetailInfo.setAlignment(Pos.CENTER_LEFT);
			mlblDetailInfo.getStyleClass().addAll("header2");
			mlblDetailInfo.setText(TextUtil.get("handlingObjectInformation"));
		}
		return (mlblDetailInfo);
	}

	protected Label getLabelDetailName()
	{
		if (mlblDetailName == null)
			mlblDetailName = createDetailValueLabel();
		return (mlblDetailName);
	}

	protected Label getLabelDetailProcessingTime()
	{
		if (mlblDetailProcessingTime == null)
			mlblDetailProcessingTime = createDetailValueLabel();
		return (mlblDetailProcessingTime);
	}

	protected Label getLabelDetailSize()
	{
		if (mlblDetailSize == null)
			mlblDetailSize = createDetailValueLabel();
		return (mlblDetailSize);
	}

	protected Label getLabelDetailStatus()
	{
		if (mlblDetailStatus == null)
			mlblDetailStatus = createDetailValueLabel();
		return (mlblDetailStatus);
	}

	protected Label getLabelDetailWorkflow()
	{
		if (mlblDetailWorkflow == null)
			mlblDetailWorkflow = createDetailValueLabel();
		return (mlblDetailWorkflow);
	}

	protected Label getLabelEventsLoading()
	{
		if (mlblEventsLoading == null)
		{
			// Loading title with an ellipsis and a spinner, placed in each new detail container
			// before the events list is put in.
			mlblEventsLoading = createTitleLabel(
					TextUtil.get("loading") + "\u2026");
			mlblEventsLoading.setGraphic(createProgress());
		}
		return (mlblEventsLoading);
	}

	protected Label getLabelHandled()
	{
		if (mlblHandled == null)
			mlblHandled = createTitleLabel(TextUtil.get("handled"));
		return (mlblHandled);
	}

	protected Label getLabelHandledCount()
	{
		if (mlblHandledCount == null)
			mlblHandledCount = createCountLabel(getPaneHandled(), true);
		return (mlblHandledCount);
	}

	/**
	 * Starts empty; it grows in the handled header, so the count and the load-all button sit at
	 * the right edge.
	 */
	protected Label getLabelHandledProcessing()
	{
		if (mlblHandledProcessing == null)
			mlblHandledProcessing = createTitleLabel("");
		return (mlblHandledProcessing);
	}

	protected Label getLabelProcessing()
	{
		if (mlblProcessing == null)
			mlblProcessing = createTitleLabel(TextUtil.get("processing"));
		return (mlblProcessing);
	}

	protected Label getLabelProcessingCount()
	{
		if (mlblProcessingCount == null)
			mlblProcessingCount = createCountLabel(getPaneProcessing(), false);
		return (mlblProcessingCount);
	}

	protected Label getLabelQueue()
	{
		if (mlblQueue == null)
			mlblQueue = createTitleLabel(TextUtil.get("queue"));
		return (mlblQueue);
	}

	protected Label getLabelQueueCount()
	{
		if (mlblQueueCount == null)
			mlblQueueCount = createCountLabel(getPaneQueue(), false);
		return (mlblQueueCount);
	}

	protected Label getLabelSuspended()
	{
		if (mlblSuspended == null)
			mlblSuspended = createTitleLabel(TextUtil.get("suspended"));
		return (mlblSuspended);
	}

	protected Label getLabelSuspendedCount()
	{
		if (mlblSuspendedCount == null)
			mlblSuspendedCount = createCountLabel(getPaneSuspended(), false);
		return (mlblSuspendedCount);
	}

	protected Label getLabelTitle()
	{
		if (mlblTitle == null)
		{
			mlblTitle = new Label();
			mlblTitle.setMaxWidth(Double.MAX_VALUE);
			mlblTitle.setAlignment(Pos.CENTER_LEFT);
		}
		return (mlblTitle);
	}

	/**
	 * Adds one to the current loading counter when a manager starts loading and subtracts one when
	 * it stops. Example: two managers loading give 2; when one finishes the counter is 1 and the
	 * spinner stays.
	 */
	private ChangeListener<Boolean> getListenerHandlerCurrentLoading()
	{
		if (mlistenerCurrentLoading == null)
		{
			mlistenerCurrentLoading = new ChangeListener<Boolean>() {
				@Override
				public void changed(ObservableValue<? extends Boolean> o, Boolean oldV, Boolean newV)
				{
					loadingCurrentProperty().set(loadingCurrentProperty().get() + (newV ? 1 : -1));
				}
			};
		}
		return (mlistenerCurrentLoading);
	}

	private ListChangeListener<WorkflowActivityRow> getListenerHandlerHandledChanged()
	{
		if (mlistenerHandledChange == null)
		{
			mlistenerHandledChange = new ListChangeListener<WorkflowActivityRow>() {
				@Override
				public void onChanged(Change<? extends WorkflowActivityRow> c)
				{
					// Mirrors the manager's handled rows under the pane lock that doAdd and
					// doRemove use. Added rows skip duplicates, and removed rows are taken out of
					// the source list.
					synchronized (getPaneHandled())
					{
						while (c.next())
						{
							if (c.wasAdded())
								checkAndAdd(getItems(getPaneHandled()), c.getAddedSubList());
							if (c.wasRemoved()) {
								getItems(getPaneHandled()).removeAll(c.getRemoved());
							}
						}
					}
				}
			};
		}
		return (mlistenerHandledChange);
	}

	private ChangeListener<Boolean> getListenerHandlerHandledLoading()
	{
		if (mlistenerHandledLoading == null)
		{
			mlistenerHandledLoading = new ChangeListener<Boolean>() {
				@Override
				public void changed(ObservableValue<? extends Boolean> o, Boolean oldV, Boolean newV)
				{
					// Same counting as the current loading listener, applied to the handled
					// loading counter.
					loadingHandledProperty().set(loadingHandledProperty().get() + (newV ? 1 : -1));
				}
			};
		}
		return (mlistenerHandledLoading);
	}

	private ListChangeListener<WorkflowActivityRow> getListenerHandlerProcessingChanged()
	{
		if (mlistenerProcessingChange == null)
		{
			mlistenerProcessingChange = new ListChangeListener<WorkflowActivityRow>() {
				@Override
				public void onChanged(Change<? extends WorkflowActivityRow> c)
				{
					// Same mirroring as the handled listener, for processing rows.
					synchronized (getPaneProcessing())
					{
						while (c.next())
						{
							if (c.wasAdded())
								checkAndAdd(getItems(getPaneProcessing()), c.getAddedSubList());
							if (c.wasRemoved())
								getItems(getPaneProcessing()).removeAll(c.getRemoved());
						}
					}
				}
			};
		}
		return (mlistenerProcessingChange);
	}

	private ListChangeListener<WorkflowActivityRow> getListenerHandlerQueueChanged()
	{
		if (mlistenerQueueChange == null)
		{
			mlistenerQueueChange = new ListChangeListener<WorkflowActivityRow>() {
				@Override
				public void onChanged(Change<? extends WorkflowActivityRow> c)
				{
					// Same mirroring as the handled listener, for queued rows.
					synchronized (getPaneQueue())
					{
						while (c.next())
						{
							if (c.wasAdded())
								checkAndAdd(getItems(getPaneQueue()), c.getAddedSubList());
							if (c.wasRemoved()) {
								getItems(getPaneQueue()).removeAll(c.getRemoved());
							}
						}
					}
				}
			};
		}
		return (mlistenerQueueChange);
	}

	private ListChangeListener<WorkflowActivityRow> getListenerHandlerSuspendedChanged()
	{
		if (mlistenerSuspendedChange == null)
		{
			mlistenerSuspendedChange = new ListChangeListener<WorkflowActivityRow>() {
				@Override
				public void onChanged(Change<? extends WorkflowActivityRow> c)
				{
					// Same mirroring as the handled listener, for suspended rows.
					synchronized (getPaneSuspended())
					{
						while (c.next())
						{
							if (c.wasAdded())
								checkAndAdd(getItems(getPaneSuspended()), c.getAddedSubList());
							if (c.wasRemoved()) {
								getItems(getPaneSuspended()).removeAll(c.getRemoved());
							}
						}
					}
				}
			};
		}
		return (mlistenerSuspendedChange);
	}

	private ChangeListener<? super Number> getListenerUpdateFetchAndTotal()
	{
		// One shared instance is registered on both count properties of every manager, so removal
		// finds it; any change re-sums all managers.
		if (mlistenerFetchAndTotalCount == null) {
			mlistenerFetchAndTotalCount = new ChangeListener<Number>() {

				@Override
				public void changed(ObservableValue<? extends Number> arg0, Number arg1, Number arg2)
				{
					updateFetchedAndTotalCount();
				}
			};
		}
		return (mlistenerFetchAndTotalCount);
	}

	/**
	 * Handled rows report an update when either display preference changes, so the sorted list and
	 * its cells refresh even though the rows are unchanged.
	 */
	public static Callback<WorkflowActivityRow, Observable[]> getListExtractorHandled()
	{
		return (new Callback<WorkflowActivityRow, Observable[]>() {
			@Override
			public Observable[] call(WorkflowActivityRow mod)
			{
				// watch for changes of showing coloured times or ignored items
				return (new Observable[] {
						CorbitClient.getPrefManager().workflowDetailsShowColouredTimesProperty(),
						CorbitClient.getPrefManager().workflowDetailsShowIgnoredItemsProperty()
				});
			}
		});
	}

	/**
	 * Queued, suspended and processing rows report an update when their handler changes or the
	 * coloured-times preference changes, so the sorted lists refresh them.
	 */
	public static Callback<WorkflowActivityRow, Observable[]> getListExtractorColouredTimes()
	{
		return (new Callback<WorkflowActivityRow, Observable[]>() {
			@Override
			public Observable[] call(WorkflowActivityRow data)
			{
				// watch for handler changes and changes of showing coloured times
				return (new Observable[] {
						data.handlerChangeProperty(),
						CorbitClient.getPrefManager().workflowDetailsShowColouredTimesProperty()
				});
			}
		});
	}

	/**
	 * Events report an update when the coloured-times preference changes, so their cells redraw.
	 */
	public static Callback<HandlingEvent, Observable[]> getListExtractorColouredTimesEvent()
	{
		return (new Callback<HandlingEvent, Observable[]>() {
			@Override
			public Observable[] call(HandlingEvent data)
			{
				// watch for changes of showing coloured times
				return (new Observable[] {
						CorbitClient.getPrefManager().workflowDetailsShowColouredTimesProperty()
				});
			}
		});
	}

	private MenuItem getMenuItemDeleteAll()
	{
		if (mitemDeleteAll == null)
		{
			mitemDeleteAll = new MenuItem(TextUtil.get("deleteAll"));
			mitemDeleteAll.setOnAction(evt -> {
				// Takes the IDs of the rows the handled list shows at click time and deletes them
				// on a worker thread, so the server call does not run on the FX thread.
				final List<Integer> lstID = getHandlerIDs(getPaneHandled().getItems());
				new Thread(
						() -> ServerBridge.getCommonInstance()
								.doDeleteWorkflowHandlers(lstID),
						"Delete all handled workflow handlers").start();
			});
			// Disabled while the handled list shows no rows.
			mitemDeleteAll.disableProperty().bind(Bindings.createBooleanBinding(
					() -> getPaneHandled().getItems().isEmpty(), getPaneHandled().getItems()));
		}
		return (mitemDeleteAll);
	}

	private MenuItem getMenuItemDeleteSelected(ObservableList<WorkflowActivityRow> lstSelected)
	{
		// The selection list passed on the first call is the one bound; later calls return the
		// item already built.
		if (mitemDeleteSelected == null)
		{
			mitemDeleteSelected = new MenuItem();
			// The text follows the selection count: the plain delete text with none, the singular
			// text with one, and otherwise the plural text with the count filled in, so 3 selected
			// rows give deleteSelectedX with "3".
			mitemDeleteSelected.textProperty().bind(Bindings.createStringBinding(
					() -> lstSelected.isEmpty() ? TextUtil.get("delete") : (lstSelected.size() == 1
							? TextUtil.get("deleteSelected1") : TextUtil.get("deleteSelectedX",
									new String[] { "" + lstSelected.size() })),
					lstSelected));
			mitemDeleteSelected.disableProperty().bind(Bindings.createBooleanBinding(
					() -> lstSelected.isEmpty(), lstSelected));
			// The IDs are taken from the selection at click time. The thread name
			// records the size at click time.
			mitemDeleteSelected.setOnAction(evt -> {
				final List<Integer> lstID = getHandlerIDs(lstSelected);
				new Thread(
						() -> ServerBridge.getCommonInstance().doDeleteWorkflowHandlers(lstID),
						"Delete workflow handlers #" + lstSelected.size()).start();
			});
		}
		return (mitemDeleteSelected);
	}

	private MenuItem getMenuItemShowColouredTimes()
	{
		if (mitemShowColouredTimes == null)
		{
			mitemShowColouredTimes = new CheckMenuItem(TextUtil.get("showColouredTimes"));
			// Two-way bound to the preference, so this toggle and any other control bound to it
			// stay in step; the list extractors react to the same property.
			mitemShowColouredTimes.selectedProperty()
					.bindBidirectional(CorbitClient.getPrefManager().workflowDetailsShowColouredTimesProperty());
		}
		return (mitemShowColouredTimes);
	}

	private MenuItem getMenuItemShowIgnoredItems()
	{
		if (mitemShowIgnoredItems == null)
		{
			mitemShowIgnoredItems = new CheckMenuItem(TextUtil.get("showIgnoredItems"));
			// Two-way bound to the preference that the handled list's extractor watches.
			mitemShowIgnoredItems.selectedProperty()
					.bindBidirectional(CorbitClient.getPrefManager().workflowDetailsShowIgnoredItemsProperty());
		}
		return (mitemShowIgnoredItems);
	}

	protected BListView<HandlingEvent> getPaneDetail()
	{
		if (mpnlDetail == null)
		{
			mpnlDetail = new BListView<HandlingEvent>();
			// The event list uses an extractor, so its cells redraw when coloured times are
			// toggled.
			mpnlDetail.setItems(FXCollections.observableArrayList(getListExtractorColouredTimesEvent()));
			mpnlDetail.setFocusTraversable(false);
			mpnlDetail.setCellFactory(createDetailCellFactory());
			VBox.setVgrow(mpnlDetail, Priority.ALWAYS);
		}
		return (mpnlDetail);
	}

	protected VBox getPaneDetailInfo()
	{
		if (mpnlDetailInfo == null)
		{
			mpnlDetailInfo = new VBox(5);
			mpnlDetailInfo.getStyleClass().add("detail-info-container");

			// Five key/value rows in a fixed order; each registers its key label for the shared
			// width.
			mpnlDetailInfo.getChildren().add(createPaneDetailInfo(TextUtil.get("workflow"), getLabelDetailWorkflow()));
			mpnlDetailInfo.getChildren().add(createPaneDetailInfo(TextUtil.get("name"), getLabelDetailName()));
			mpnlDetailInfo.getChildren().add(createPaneDetailInfo(TextUtil.get("size"), getLabelDetailSize()));
			mpnlDetailInfo.getChildren().add(createPaneDetailInfo(TextUtil.get("status"), getLabelDetailStatus()));
			mpnlDetailInfo.getChildren()
					.add(createPaneDetailInfo(TextUtil.get("processingTime"), getLabelDetailProcessingTime()));
		}
		return (mpnlDetailInfo);
	}

	protected StackPane getPaneEventsLoading()
	{
		if (mpnlEventsLoading == null)
		{
			mpnlEventsLoading = new StackPane();
			mpnlEventsLoading.getStyleClass().add("detail-container");
			mpnlEventsLoading.getChildren().add(getLabelEventsLoading());
		}
		return (mpnlEventsLoading);
	}

	protected BListView<WorkflowActivityRow> getPaneHandled()
	{
		if (mpnlHandled == null)
		{
			mpnlHandled = new BListView<WorkflowActivityRow>();
			mpnlHandled.setUserData("Handled");

			// Handled rows sorted newest first by handled time; edits go to the source through
			// getItems.
			mpnlHandled.setItems(new SortedList<WorkflowActivityRow>(FXCollections.observableArrayList(
					getListExtractorHandled()),
					new WorkflowActivityRowComparator(WorkflowActivityType.HANDLED)));
			mpnlHandled.setCellFactory(createWorkflowActivityRowCellFactory(WorkflowActivityType.HANDLED));
			// The handled list has its own context menu, which its cells share through the cell
			// factory.
			mpnlHandled.setContextMenu(new WorkflowActivityHandledContextMenu(mpnlHandled));
		}
		return (mpnlHandled);
	}

	protected VBox getPaneMain()
	{
		if (mpnlMain == null)
		{
			// 2 px spacing; starts with the placeholder, which grows to fill the height.
			mpnlMain = new VBox(2);

			mpnlMain.getChildren().add(getPaneNoSelection());
			VBox.setVgrow(getPaneNoSelection(), Priority.ALWAYS);
		}
		return (mpnlMain);
	}

	protected StackPane getPaneNoSelection()
	{
		if (mpnlNoSelection == null)
		{
			mpnlNoSelection = new StackPane();
			Label lbl = new Label(TextUtil.get("noWorkflowSelected"));
			lbl.getStyleClass().add("empty-content-information-label");
			mpnlNoSelection.getChildren().add(lbl);
		}
		return (mpnlNoSelection);
	}

	protected BListView<WorkflowActivityRow> getPaneProcessing()
	{
		if (mpnlProcessing == null)
		{
			mpnlProcessing = new BListView<WorkflowActivityRow>();
			mpnlProcessing.setUserData("Processing");

			// Processing rows sorted newest first by processing time.
			mpnlProcessing.setItems(new SortedList<WorkflowActivityRow>(FXCollections.observableArrayList(
					getListExtractorColouredTimes()),
					new WorkflowActivityRowComparator(WorkflowActivityType.PROCESSING)));
			mpnlProcessing.setCellFactory(createWorkflowActivityRowCellFactory(WorkflowActivityType.PROCESSING));
			// Selecting a processing row clears the queue and suspended selections; this listener
			// does not touch the handled selection.
			mpnlProcessing.getSelectionModel().selectedItemProperty().addListener((o, oldV, newV) -> {
				if (newV != null) {
					getPaneSuspended().getSelectionModel().clearSelection();
					getPaneQueue().getSelectionModel().clearSelection();
				}
			});
		}
		return (mpnlProcessing);
	}

	protected BListView<WorkflowActivityRow> getPaneQueue()
	{
		if (mpnlQueue == null)
		{
			mpnlQueue = new BListView<WorkflowActivityRow>();
			mpnlQueue.setUserData("Queue");

			// Queued rows sorted newest first by queue time.
			mpnlQueue.setItems(new SortedList<WorkflowActivityRow>(FXCollections.observableArrayList(
					getListExtractorColouredTimes()),
					new WorkflowActivityRowComparator(WorkflowActivityType.QUEUE)));
			mpnlQueue.setCellFactory(createWorkflowActivityRowCellFactory(WorkflowActivityType.QUEUE));
			// Selecting a queued row clears the processing and suspended selections.
			mpnlQueue.getSelectionModel().selectedItemProperty().addListener((o, oldV, newV) -> {
				if (newV != null) {
					getPaneProcessing().getSelectionModel().clearSelection();
					getPaneSuspended().getSelectionModel().clearSelection();
				}
			});
		}
		return (mpnlQueue);
	}

	protected VBox getPaneSelection()
	{
		if (mpnlSelection == null)
		{
			mpnlSelection = new VBox(2);

			// Queue
			HBox hbQueue = createTitleBox(getLabelQueue(), getLabelQueueCount());
			// The title label grows, so the count stays at the right edge.
			HBox.setHgrow(getLabelQueue(), Priority.ALWAYS);
			// Suspended
			HBox hbSuspended = createTitleBox(getLabelSuspended(), getLabelSuspendedCount());
			HBox.setHgrow(getLabelSuspended(), Priority.ALWAYS);
			// Processing
			HBox hbProcessing = createTitleBox(getLabelProcessing(), getLabelProcessingCount());
			HBox.setHgrow(getLabelProcessing(), Priority.ALWAYS);
			// Handled
			HBox hbHandled = createTitleBox(getLabelHandled(), getDatePicker(), getButtonToday(),
					getButtonHandledMore(),
					getLabelHandledProcessing(),
					getLabelHandledCount(), getButtonLoadAll());
			// The empty processing label takes the free width, pushing the count and the load-all
			// button to the right.
			HBox.setHgrow(getLabelHandledProcessing(), Priority.ALWAYS);

			// Top row: the workflow title, grown to fill, and the update button at the right.
			HBox hbDP = new HBox(5);
			hbDP.setAlignment(Pos.CENTER_RIGHT);
			hbDP.getChildren().addAll(getLabelTitle(), getButtonUpdate());
			HBox.setHgrow(getLabelTitle(), Priority.ALWAYS);
			mpnlSelection.getChildren().addAll(hbDP);

			// Each stage is a header followed by its list, in the order queue, suspended,
			// processing, handled.
			mpnlSelection.getChildren().addAll(hbQueue, getPaneQueue());
			mpnlSelection.getChildren().addAll(hbSuspended, getPaneSuspended());
			mpnlSelection.getChildren().addAll(hbProcessing, getPaneProcessing());
			mpnlSelection.getChildren().addAll(hbHandled, getPaneHandled());
		}
		return (mpnlSelection);
	}

	protected BListView<WorkflowActivityRow> getPaneSuspended()
	{
		if (mpnlSuspended == null)
		{
			mpnlSuspended = new BListView<WorkflowActivityRow>();
			mpnlSuspended.setUserData("Suspended");

			// Suspended rows sorted newest first by suspension time.
			mpnlSuspended.setItems(new SortedList<WorkflowActivityRow>(FXCollections.observableArrayList(
					getListExtractorColouredTimes()),
					new WorkflowActivityRowComparator(WorkflowActivityType.SUSPENDED)));
			mpnlSuspended.setCellFactory(createWorkflowActivityRowCellFactory(WorkflowActivityType.SUSPENDED));
			// Selecting a suspended row clears the processing and queue selections.
			mpnlSuspended.getSelectionModel().selectedItemProperty().addListener((o, oldV, newV) -> {
				if (newV != null) {
					getPaneProcessing().getSelectionModel().clearSelection();
					getPaneQueue().getSelectionModel().clearSelection();
				}
			});
		}
		return (mpnlSuspended);
	}

	private PopOver getPopOverDetail()
	{
		if (mpopDetail == null)
		{
			mpopDetail = LFXUtil.createPopOver(true);
			// One pop-over is reused; auto-hide closes it when the user clicks outside it.
			mpopDetail.setAutoHide(true);
		}
		return (mpopDetail);
	}

	protected LocalDateTime getToDate()
	{
		// End of the picked day to the second, 23:59:59, the upper bound of the handled window.
		return (getDatePicker().getValue().atTime(23, 59, 59));
	}

	private IntegerProperty handledFetchedCountProperty()
	{
		// Sum of handled rows fetched over all managers, set by updateFetchedAndTotalCount.
		if (mpropHandledFetchedCount == null)
			mpropHandledFetchedCount = new SimpleIntegerProperty(this, "handled fetched count", 0);
		return (mpropHandledFetchedCount);
	}

	private IntegerProperty handledTotalCountProperty()
	{
		// Sum of handled rows known over all managers, set by updateFetchedAndTotalCount.
		if (mpropHandledTotalCount == null)
			mpropHandledTotalCount = new SimpleIntegerProperty(this, "handled total count", 0);
		return (mpropHandledTotalCount);
	}

	/**
	 * Clears the events on the FX thread first and fetches them on a worker thread. A null item
	 * leaves the list empty, as does a null result from the server.
	 */
	private void loadEvents(WorkflowActivityRow item)
	{
		mrowEvents = item;
		// The clear is queued on the FX thread, so the list drops the previous row's events while
		// this row's request is pending.
		Platform.runLater(() -> getPaneDetail().getItems().clear());
		if (item != null)
		{
			// The server call runs on a worker thread; its result is applied back on the FX
			// thread.
			new Thread(() -> {
				try
				{
					// A 3 ms pause before the request; an interrupt is only printed.
					Thread.sleep(3);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				List<HandlingEvent> lstEvent = ServerBridge.getCommonInstance().loadHandlingEvents(item.getHandlingModel());
				if (lstEvent != null)
					Platform.runLater(() -> {
						// a later row's request replaced this one
						if (item != mrowEvents)
							return;
						// Clears before filling, so the list holds only this row's events.
						getPaneDetail().getItems().clear();
						loadEvents(lstEvent);
					});
			}, "Load handling events").start();
		}
	}

	/**
	 * Turns the raw event sequence into display rows in one pass. A start/end pair of the same
	 * kind collapses into the end event, which carries processTime as end time minus start time.
	 * Download progress runs are skipped, and an error block marks events as errors and indents
	 * them one level. The cells read the "error" and "indentation" model properties set here.
	 */
	private void loadEvents(List<HandlingEvent> lst)
	{
		HandlingEvent evt = null;
		HandlingEvent evtNext = null;
		boolean fInError = false;
		int iIndent = 0;
		for (int i = 0, iM = lst.size(); i < iM; i++)
		{
			evt = lst.get(i);
			// Every event read here is first stamped with the current error state and depth; the
			// branches that show the next event stamp it as well.
			evt.setModelProperty("error", fInError ? "true" : "false", false);
			evt.setModelProperty("indentation", "" + iIndent, false);
			evtNext = i < (iM - 1) ? lst.get(i + 1) : null;
			// Action and filter pairs must be adjacent and share the component VCID. Example:
			// ACTION_START at 100 and ACTION_END at 160 for the same component show only the end,
			// with processTime 60.
			if ((evt.getType() == HandlingEventType.ACTION_START && evtNext != null
					&& evtNext.getType() == HandlingEventType.ACTION_END
					&& evt.getWorkflowComponentVCID().equals(evtNext.getWorkflowComponentVCID()))
					|| (evt.getType() == HandlingEventType.FILTER_START && evtNext != null
							&& evtNext.getType() == HandlingEventType.FILTER_END
							&& evt.getWorkflowComponentVCID().equals(evtNext.getWorkflowComponentVCID())))
			{
				evtNext.setModelProperty("processTime", "" + (evtNext.getTime() - evt.getTime()), false);
				evtNext.setModelProperty("error", fInError ? "true" : "false", false);
				evtNext.setModelProperty("indentation", "" + iIndent, false);

				getPaneDetail().getItems().add(evtNext);
				i++; // consume event
			} else if (evt.getType() == HandlingEventType.SUSPENSION_START && evtNext != null
					&& evtNext.getType() == HandlingEventType.SUSPENSION_END)
			{
				// A suspension start followed by its end shows only the end. The end takes over
				// the start's component VCID and gets processTime; its error details come from the
				// start's message, read as XML.
				try
				{
					evtNext.setWorkflowComponentVCID(evt.getWorkflowComponentVCID());
					evtNext.setModelProperty("processTime", "" + (evtNext.getTime() - evt.getTime()), false);
					// An empty message skips parsing. Otherwise the error id and text come from
					// the error child, and order and duration from attributes of the root, each
					// stored as a string; any exception is printed and the end is still shown.
					if (!evt.getMessage().isEmpty()) {
						final Element elRoot = LUtil.getXMLDocument(evt.getMessage())
								.getDocumentElement();
						evtNext.setModelProperty("error-id",
								LUtil.getXPathResult(elRoot, "./error/@id", null, XPathConstants.STRING) + "",
								false);
						evtNext.setModelProperty("error-text",
								LUtil.getXPathResult(elRoot, "./error", null, XPathConstants.STRING) + "",
								false);
						evtNext.setModelProperty("error-order",
								LUtil.getXPathResult(elRoot, "./@order", null, XPathConstants.STRING) + "",
								false);
						evtNext.setModelProperty("error-duration",
								LUtil.getXPathResult(elRoot, "./@duration", null, XPathConstants.STRING) + "",
								false);
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				// Stamped after parsing, so the state is set whether or not parsing failed.
				evtNext.setModelProperty("error", fInError ? "true" : "false", false);
				evtNext.setModelProperty("indentation", "" + iIndent, false);

				getPaneDetail().getItems().add(evtNext);
				i++; // consume event
			} else if (evt.getType() == HandlingEventType.SUSPENSION_START)
			{
				// suspension without a directly following end, still parse the error details if there
				try
				{
					// Same parsing as the paired case, but stored on the start itself. Only IO,
					// XPath and illegal-argument failures are caught, and after one of those the
					// start is still shown.
					if (!evt.getMessage().isEmpty()) {
						final Element elRoot = LUtil.getXMLDocument(evt.getMessage())
								.getDocumentElement();
						evt.setModelProperty("error-id",
								LUtil.getXPathResult(elRoot, "./error/@id", null, XPathConstants.STRING) + "",
								false);
						evt.setModelProperty("error-text",
								LUtil.getXPathResult(elRoot, "./error", null, XPathConstants.STRING) + "",
								false);
						evt.setModelProperty("error-order",
								LUtil.getXPathResult(elRoot, "./@order", null, XPathConstants.STRING) + "",
								false);
						evt.setModelProperty("error-duration",
								LUtil.getXPathResult(elRoot, "./@duration", null, XPathConstants.STRING) + "",
								false);
					}
				} catch (IOException | XPathExpressionException | IllegalArgumentException e)
				{
					e.printStackTrace();
				}
				getPaneDetail().getItems().add(evt);
			} else if (evt.getType() == HandlingEventType.DOWNLOAD_START)
			{
				// Scans forward past DOWNLOAD_PROGRESS events, moving i along. Example: START,
				// PROGRESS, PROGRESS, END shows only END, with processTime END minus START, and
				// the loop resumes after END. If another type follows the progress, nothing is
				// shown for the download and that event is read next; the start itself is not
				// shown.
				boolean fDownloadEnd = false;
				for (int j = i + 1, jMax = lst.size(); j < jMax; j++)
				{
					// skip all progress events
					evtNext = lst.get(j);
					if (evtNext.getType() == HandlingEventType.DOWNLOAD_PROGRESS)
						i = j;
					else
					{
						if (evtNext.getType() == HandlingEventType.DOWNLOAD_END)
						{
							fDownloadEnd = true;
							i = j;
						}
						break;
					}
				}
				if (fDownloadEnd)
				{
					evtNext.setModelProperty("processTime", "" + (evtNext.getTime() - evt.getTime()), false);
					getPaneDetail().getItems().add(evtNext);
				}
			} else if (evt.getType() == HandlingEventType.ERROR_START)
			{
				// An error start appears at the outer depth, since its indentation was stamped
				// before the increment. Events that follow sit one level deeper and are marked as
				// errors.
				fInError = true;
				evt.setModelProperty("error", "true", false);
				iIndent++;
				getPaneDetail().getItems().add(evt);
			} else if (evt.getType() == HandlingEventType.ERROR_END)
			{
				// Leaves the error state and restores the depth, restamping this end at the outer
				// level; its error mark was set while the state was still on. Example from depth
				// 0: start at 0, inner events at 1, end at 0.
				fInError = false;
				iIndent--;
				evt.setModelProperty("indentation", "" + iIndent, false);
				getPaneDetail().getItems().add(evt);
			} else
				getPaneDetail().getItems().add(evt);
		}
	}

	protected IntegerProperty loadingCurrentProperty()
	{
		// Number of managers whose current rows are loading. The loading listeners keep it, and so
		// do the code paths that add and remove managers.
		if (mpropertyLoadingCurrent == null)
			mpropertyLoadingCurrent = new SimpleIntegerProperty(this, "loading current count", 0);
		return (mpropertyLoadingCurrent);
	}

	protected IntegerProperty loadingHandledProperty()
	{
		// Number of managers whose handled rows are loading, kept the same way as the current
		// counter.
		if (mpropertyLoadingHandled == null)
			mpropertyLoadingHandled = new SimpleIntegerProperty(this, "loading handled count", 0);
		return (mpropertyLoadingHandled);
	}

	public void removeWorkflow(LiveWorkflowModel workflow)
	{
		// Removes, on the FX thread, the first manager with the workflow's VCID. The loop stops
		// right after the removal, so the list is not iterated after it has changed.
		Platform.runLater(() -> {
			// find and clear workflow handler manager
			synchronized (workflowHandlerManagers())
			{
				for (WorkflowHandlerManager mgr : workflowHandlerManagers())
				{
					if (workflow.getVCID().equals(mgr.getWorkflowVCID()))
					{
						workflowHandlerManagers().remove(mgr);
						break;
					}
				}
			}
		});
	}

	/**
	 * Opens or hides the detail pop-over for a row. The other lists lose their selection, a fresh
	 * container takes the shared info pane and the loading placeholder, and the labels are filled
	 * from the row, or emptied for a null row.
	 */
	private void showObjectDetails(ListView<WorkflowActivityRow> lst, WorkflowActivityRow item)
	{
		// clear other selections
		if (!getPaneQueue().equals(lst))
			getPaneQueue().getSelectionModel().clearSelection();
		if (!getPaneProcessing().equals(lst))
			getPaneProcessing().getSelectionModel().clearSelection();
		if (!getPaneSuspended().equals(lst))
			getPaneSuspended().getSelectionModel().clearSelection();
		if (!getPaneHandled().equals(lst))
			getPaneHandled().getSelectionModel().clearSelection();

		VBox pnlDetailContainer = new VBox(2);
		pnlDetailContainer.getStyleClass().add("detail-container");
		// The info pane, title labels and events list are reused nodes; adding them to the new
		// container moves them out of the previous one, since a node has only one parent.
		pnlDetailContainer.getChildren().addAll(createTitleBox(getLabelDetailInfo()), getPaneDetailInfo(),
				createTitleBox(getLabelDetailEvents()), getPaneEventsLoading());
		getPopOverDetail().setContentNode(pnlDetailContainer);
		// look up the workflow of the item
		WorkflowSetupModel workflow = item == null ? null
				: CorbitClientUtil.getWorkflowSetupManager()
						.getModelWithVCID(item.getWorkflowVCID());
		// The workflow name is looked up by VCID; an unknown workflow shows an empty name.
		getLabelDetailWorkflow().setText(workflow == null ? "" : workflow.getName());
		getLabelDetailName().setText(item == null ? "" : item.getObjectName());
		getLabelDetailSize().setText(item == null ? "" : item.getObjectSize());
		getLabelDetailStatus().setText(item == null ? "" : item.getObjectStatus());
		getLabelDetailStatus().setGraphic(item == null ? null : item.getObjectStatusGraphic());
		getLabelDetailProcessingTime().setText(item == null ? "" : item.getProcessingTime());
		getLabelDetailProcessingTime().setTooltip(item == null ? null : item.getProcessingTimeTooltip());

		// show popover
		if (item != null)
		{
			// Anchored at the scene root.
			getPopOverDetail().show(getScene().getRoot());
			// load handling events of entry
			loadEvents(item);
			// The loading placeholder is swapped for the events list right after the load starts;
			// the list fills when the worker's result arrives.
			pnlDetailContainer.getChildren().remove(getPaneEventsLoading());
			pnlDetailContainer.getChildren().add(getPaneDetail());
		} else
			getPopOverDetail().hide();

		workflow = null;
	}

	private void updateFetchedAndTotalCount()
	{
		// Sums the fetched and total handled counts over all managers on the FX thread, holding
		// the manager list's lock. Example: managers at 50 of 120 and 30 of 30 give 80 fetched and
		// 150 total.
		Platform.runLater(() -> {
			int iFetch = 0;
			int iTotal = 0;
			synchronized (workflowHandlerManagers())
			{
				for (WorkflowHandlerManager mgr : workflowHandlerManagers())
				{
					iFetch += mgr.handledHandlersFetchedCountProperty().get();
					iTotal += mgr.handledHandlersTotalCountProperty().get();
				}
				handledFetchedCountProperty().set(iFetch);
				handledTotalCountProperty().set(iTotal);
			}
		});
	}

	private void workflowHandlerManagerAdded(WorkflowHandlerManager mgr)
	{
		// Wires a new manager in this order: count listeners, loading listeners, rows, then the
		// view.
		mgr.handledHandlersFetchedCountProperty().addListener(getListenerUpdateFetchAndTotal());
		mgr.handledHandlersTotalCountProperty().addListener(getListenerUpdateFetchAndTotal());

		mgr.currentHandlersLoadingProperty().addListener(getListenerHandlerCurrentLoading());
		// A manager that is already loading adds one at once, since its listener sees only later
		// flag changes.
		if (mgr.currentHandlersLoadingProperty().get())
			loadingCurrentProperty().set(loadingCurrentProperty().get() + 1);
		mgr.handledHandlersLoadingProperty().addListener(getListenerHandlerHandledLoading());
		if (mgr.handledHandlersLoadingProperty().get())
			loadingHandledProperty().set(loadingHandledProperty().get() + 1);

		updateFetchedAndTotalCount();
		doAdd(mgr);
		// Swaps the placeholder for the selection pane; the parent checks make a second add change
		// nothing.
		Platform.runLater(() -> {
			if (getPaneNoSelection().getParent() != null)
				getPaneMain().getChildren().remove(getPaneNoSelection());
			if (getPaneSelection().getParent() == null)
				getPaneMain().getChildren().add(getPaneSelection());
		});
	}

	private void workflowHandlerManagerRemoved(WorkflowHandlerManager mgr)
	{
		// Reverses workflowHandlerManagerAdded in the same order.
		mgr.handledHandlersFetchedCountProperty().removeListener(getListenerUpdateFetchAndTotal());
		mgr.handledHandlersTotalCountProperty().removeListener(getListenerUpdateFetchAndTotal());

		mgr.currentHandlersLoadingProperty().removeListener(getListenerHandlerCurrentLoading());
		// A manager still loading takes its one back off the counter, since its listener is gone
		// and cannot report the stop.
		if (mgr.currentHandlersLoadingProperty().get())
			loadingCurrentProperty().set(loadingCurrentProperty().get() - 1);
		mgr.handledHandlersLoadingProperty().removeListener(getListenerHandlerHandledLoading());
		if (mgr.handledHandlersLoadingProperty().get())
			loadingHandledProperty().set(loadingHandledProperty().get() - 1);

		updateFetchedAndTotalCount();
		doRemove(mgr);
		// The placeholder comes back only once no managers remain.
		Platform.runLater(() -> {
			if (workflowHandlerManagers().isEmpty()) {
				if (getPaneNoSelection().getParent() == null)
					getPaneMain().getChildren().add(getPaneNoSelection());
				if (getPaneSelection().getParent() != null)
					getPaneMain().getChildren().remove(getPaneSelection());
			}
		});
	}

	private ObservableList<WorkflowHandlerManager> workflowHandlerManagers()
	{
		if (mlstWorkflowHandlerManager == null)
		{
			mlstWorkflowHandlerManager = FXCollections.observableArrayList();
			// Handles each added and each removed manager in every change, then logs and retitles
			// once per notification.
			mlstWorkflowHandlerManager.addListener(new ListChangeListener<WorkflowHandlerManager>() {
				@Override
				public void onChanged(Change<? extends WorkflowHandlerManager> c)
				{
					while (c.next())
					{
						for (WorkflowHandlerManager mod : c.getAddedSubList())
							workflowHandlerManagerAdded(mod);
						for (WorkflowHandlerManager mod : c.getRemoved())
							workflowHandlerManagerRemoved(mod);
					}

					// Logs the new number of monitored workflows to standard output.
					System.out.println("Now has " + mlstWorkflowHandlerManager.size() + " workflows that are monitored");
					Platform.runLater(() -> {
						// Title rule: no managers give the no-selection text; one gives that
						// workflow's name, or "?" when it is unknown; more give the count followed
						// by the workflows text, e.g. "3 " and that text.
						WorkflowSetupModel workflow = workflowHandlerManagers().size() == 1
								? CorbitClientUtil.getWorkflowSetupManager()
										.getModelWithVCID(workflowHandlerManagers().get(0).getWorkflowVCID())
								: null;

						getLabelTitle().setText(workflowHandlerManagers().size() == 0
								? TextUtil.get("noWorkflowSelected")
								: workflowHandlerManagers().size() == 1
										? (workflow == null ? "?" : workflow.getName())
										: workflowHandlerManagers().size() + " " + TextUtil.get("workflows"));
					});
				}
			});
		}
		return (mlstWorkflowHandlerManager);
	}
}
