/*
 * Shows a list of models that, when built sorted and filtered, passes through a FilteredList whose
 * predicate comes from the filter text and a SortedList whose comparator comes from the sorting
 * choice. Add, duplicate, edit and delete buttons sit below the list; add and edit pass a model to
 * startEdit, whose setup pane opens in a window keyed by the model's identity or replaces the list
 * in the centre pane until save or cancel. Each change to the source list stamps the latest change
 * time, and all button and prompt texts are string properties filled from outside.
 */
package se.obmevo.fx;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.AbstractMap;
import java.util.Comparator;
import java.util.Map;
import java.util.function.Predicate;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.util.Callback;

/**
 * A list of data models with a filter field, a sorting choice and buttons to add, duplicate, edit
 * and delete. Editing opens the setup pane that the setup pane factory gives for a model, in a
 * window of its own (or in place of the list).
 */
public abstract class ASetupListView<T> extends BorderPane {

	/** Sorting choices: a label and the key (a property path, e.g. "user.email") sorted by. */
	public static class SortingComboBox extends ComboBox<Map.Entry<String, String>> {
		public SortingComboBox() {
			setCellFactory((view) -> new ListCell<Map.Entry<String, String>>() {
				@Override
				protected void updateItem(Map.Entry<String, String> item, boolean empty) {
					super.updateItem(item, empty);
					// The combo shows the entry's key, which is the label; the value is the sort
					// key that updateComparator reads.
					setText(empty || item == null ? null : item.getKey());
				}
			});
			// The button cell comes from the same factory, so the closed combo shows the label
			// too; that factory never uses its view argument, so null is accepted.
			setButtonCell(getCellFactory().call(null));
		}

		public void addSortingColumn(String strLabel, String strKey) {
			getItems().add(new AbstractMap.SimpleEntry<>(strLabel, strKey));
		}
	}

	/**
	 * The list last given to setItems; clear empties it, and its change listener moves when it is
	 * replaced.
	 */
	private ObservableList<? extends T> mlstSource;
	/**
	 * Both stay null until setItems runs on a sorted and filtered view, and until then
	 * updatePredicate and updateComparator do nothing.
	 */
	private FilteredList<T> mlstFiltered;
	private SortedList<? extends T> mlstSorted;
	private final boolean mfSortedAndFiltered;
	private Callback<T, ASetupPane<?>> mfactorySetupPane;
	private BListView<T> mlst;
	private BorderPane mpnlListContainer;
	private StackPane mpnlCenter;
	private HBox mpnlFilter;
	private HBox mpnlControl;
	private SearchTextField mtfFilter;
	private SortingComboBox mcmbSorting;
	private Button mbtnAdd, mbtnDuplicate, mbtnEdit, mbtnDelete;
	private Label mlblCount;
	private BooleanProperty mpropHasControlNode;
	private ObjectProperty<SortedList<Map.Entry<String, String>>> mpropTypes;
	/**
	 * One property per text key, made on first request with empty text; see text.
	 */
	private final Map<String, StringProperty> mmapText = new java.util.HashMap<>();
	/**
	 * Guards postInit so it runs once, although the view can be put into scenes many times.
	 */
	private boolean mfPostInit;
	private LongProperty mpropLatestChangeTime;
	/**
	 * Kept in a field so that setItems can remove exactly this listener from the old source.
	 */
	private final ListChangeListener<T> mlistenerSource = (c) -> updateLatestChange();

	public ASetupListView(ObservableList<T> lstDataSource, boolean fSortedAndFiltered) {
		this(lstDataSource, null, fSortedAndFiltered);
	}

	public ASetupListView(ObservableList<T> lstDataSource, Callback<T, ASetupPane<?>> factorySetupPane, boolean fSortedAndFiltered) {
		mfSortedAndFiltered = fSortedAndFiltered;
		mfactorySetupPane = factorySetupPane;
		getStyleClass().add("setup-list-view");
		setCenter(getPaneCenter());
		getPaneCenter().getChildren().add(getPaneListContainer());
		// the views may be built off the FX thread: the control pane follows the flag once shown
		hasControlNodeProperty().addListener((o, oldV, newV) -> {
			// Without a scene the change waits; the scene listener below calls updateBottom once
			// the view is shown.
			if (getScene() != null)
				updateBottom();
		});
		setBottom(getPaneControl());
		fillControl(getPaneControl());
		getTextFieldFilter().textProperty().addListener((o, oldV, newV) -> updatePredicate());
		getComboSorting().valueProperty().addListener((o, oldV, newV) -> updateComparator());
		sceneProperty().addListener((o, oldV, newV) -> {
			if (newV == null)
				return;
			updateBottom();
			if (!mfPostInit) {
				mfPostInit = true;
				postInit();
			}
		});
		// Runs inside the constructor, so createPredicate and createSortedList are called before
		// subclass fields are set.
		if (lstDataSource != null)
			setItems(lstDataSource);
	}

	protected abstract Callback<ListView<T>, ListCell<T>> createCellFactory();

	public abstract Object createDefaultModel(String strTypeID);

	protected abstract T createNewModel(String strTypeID);

	protected abstract Node createNodeEmpty();

	/** The filter for the filter field's text; null shows every item. */
	protected abstract Predicate<T> createPredicate();

	protected abstract Scene createSceneForEdit(String strStageUID, ASetupPane<?> pnlSetup, OkCancelListener listenerOC);

	protected abstract boolean isEditingInOwnScene();

	/** The window for editing was made; e.g. to set its title. */
	protected abstract void stageCreated(Stage stage, ASetupPane<?> pnlSetup);

	protected abstract void deleteSelected();

	protected abstract void duplicateSelected();

	/** Called once, when the view is first put into a scene. */
	protected void postInit() {
	}

	/** Called before the setup pane gets the model to edit. */
	protected void editWillStart(T mod) {
	}

	/** Creates a model of the type and edits it; listener hears how the editing ended. */
	public void addNew(String strTypeID, OkCancelListener listener) {
		T mod = createNewModel(strTypeID);
		if (mod != null)
			startEdit(mod, listener);
	}

	@SuppressWarnings("unchecked")
	public void startEdit(T mod, OkCancelListener listener) {
		// Does nothing without a model or a setup pane factory.
		if (mod == null || mfactorySetupPane == null)
			return;
		// The window key comes from the model's identity hash, so a second edit of the same model
		// brings its open window to the front instead of opening another.
		String strStageUID = "setup-" + Integer.toHexString(System.identityHashCode(mod));
		Stage stage = StageUtil.getStage(strStageUID, false, null);
		if (stage != null) {
			stage.toFront();
			return;
		}
		// Unchecked cast: the factory's pane must accept this model as its data model.
		ASetupPane<Object> pnlSetup = (ASetupPane<Object>) mfactorySetupPane.call(mod);
		if (pnlSetup == null)
			return;
		// editWillStart runs before setDataModel, so a subclass can prepare the model before the
		// pane reads it.
		editWillStart(mod);
		pnlSetup.setDataModel(mod);
		// In its own scene the setup pane gets a window; otherwise it replaces the list in the
		// centre pane.
		if (isEditingInOwnScene()) {
			stage = StageUtil.getStage(strStageUID, true, createSceneForEdit(strStageUID, pnlSetup, listener));
			stageCreated(stage, pnlSetup);
			stage.show();
			stage.toFront();
		} else {
			editInPlace(pnlSetup, listener);
		}
	}

	private void editInPlace(ASetupPane<Object> pnlSetup, OkCancelListener listener) {
		Button btnSave = new Button();
		btnSave.textProperty().bind(textSaveProperty());
		btnSave.setDefaultButton(true);
		// Save stays disabled while the setup pane reports that it cannot save.
		btnSave.disableProperty().bind(pnlSetup.canSaveProperty().not());
		Button btnCancel = new Button();
		btnCancel.textProperty().bind(textCancelProperty());
		btnCancel.setCancelButton(true);
		HBox pnlButton = new HBox(13, btnCancel, btnSave);
		pnlButton.setAlignment(Pos.CENTER_RIGHT);
		BorderPane pnl = new BorderPane(pnlSetup);
		pnl.setBottom(pnlButton);
		// setAll swaps the list container out; both buttons swap it back before telling the
		// listener.
		getPaneCenter().getChildren().setAll(pnl);
		btnSave.setOnAction((e) -> {
			pnlSetup.save();
			getPaneCenter().getChildren().setAll(getPaneListContainer());
			// With OK the listener gets the pane's original data model; with cancel it gets null.
			if (listener != null)
				listener.ocResult(OkCancelListener.BUTTON.OK, pnlSetup.getOriginalDataModel());
		});
		btnCancel.setOnAction((e) -> {
			getPaneCenter().getChildren().setAll(getPaneListContainer());
			if (listener != null)
				listener.ocResult(OkCancelListener.BUTTON.CANCEL, null);
		});
	}

	/** Removes all models from the list. */
	public void clear() {
		// Clears the source, not the shown list; the filtered and sorted views follow the source.
		if (mlstSource != null)
			mlstSource.clear();
	}

	protected Label createEmptyLabel(String strText) {
		Label lbl = new Label(strText);
		lbl.getStyleClass().add("empty-label");
		return lbl;
	}

	/**
	 * setItems passes the filtered list in, so an override sorts what the filter lets through;
	 * without a comparator a SortedList keeps source order.
	 */
	protected SortedList<? extends T> createSortedList(ObservableList<? extends T> lstDataSource) {
		return new SortedList<>(lstDataSource);
	}

	/** Adds the buttons and the count label to the control pane. */
	protected void fillControl(HBox pnl) {
		pnl.getChildren().addAll(getButtonAdd(), getButtonDuplicate(), getButtonEdit(), getButtonDelete(), getLabelCount());
		// The count label takes the spare width, pushing its right-aligned text to the far end.
		HBox.setHgrow(getLabelCount(), Priority.ALWAYS);
	}

	public Button getButtonAdd() {
		if (mbtnAdd == null) {
			mbtnAdd = createButton("add", textAddProperty());
			mbtnAdd.setOnAction((e) -> {
				ObservableList<Map.Entry<String, String>> lstType = typesProperty().get();
				// No types adds with a null type ID, one type adds it directly, and several open a
				// menu of type names above the button; e.g. two types give a two-item menu whose
				// items pass their own type ID.
				if (lstType == null || lstType.isEmpty())
					addNew(null, null);
				else if (lstType.size() == 1)
					addNew(lstType.get(0).getKey(), null);
				else {
					ContextMenu menu = new ContextMenu();
					for (Map.Entry<String, String> type : lstType) {
						MenuItem item = new MenuItem(type.getValue());
						item.setOnAction((e2) -> addNew(type.getKey(), null));
						menu.getItems().add(item);
					}
					menu.show(mbtnAdd, Side.TOP, 0, 0);
				}
			});
		}
		return mbtnAdd;
	}

	public Button getButtonDelete() {
		if (mbtnDelete == null) {
			mbtnDelete = createButton("delete", textDeleteProperty());
			mbtnDelete.disableProperty().bind(getPaneList().getSelectionModel().selectedItemProperty().isNull());
			mbtnDelete.setOnAction((e) -> deleteSelected());
		}
		return mbtnDelete;
	}

	public Button getButtonDuplicate() {
		if (mbtnDuplicate == null) {
			mbtnDuplicate = createButton("duplicate", textDuplicateProperty());
			mbtnDuplicate.disableProperty().bind(getPaneList().getSelectionModel().selectedItemProperty().isNull());
			mbtnDuplicate.setOnAction((e) -> duplicateSelected());
		}
		return mbtnDuplicate;
	}

	public Button getButtonEdit() {
		if (mbtnEdit == null) {
			mbtnEdit = createButton("edit", textEditProperty());
			mbtnEdit.disableProperty().bind(getPaneList().getSelectionModel().selectedItemProperty().isNull());
			mbtnEdit.setOnAction((e) -> startEdit(getPaneList().getSelectionModel().getSelectedItem(), null));
		}
		return mbtnEdit;
	}

	private Button createButton(String strStyleClass, StringProperty propText) {
		Button btn = new Button();
		btn.getStyleClass().addAll("list-button", strStyleClass);
		btn.setGraphic(LFXUtil.createCircleIconPane(16, strStyleClass));
		btn.tooltipProperty().bind(new TooltipBinding(propText));
		return btn;
	}

	public SortingComboBox getComboSorting() {
		if (mcmbSorting == null) {
			mcmbSorting = new SortingComboBox();
			mcmbSorting.promptTextProperty().bind(textSortingProperty());
		}
		return mcmbSorting;
	}

	public int getItemCount() {
		return getItems() == null ? 0 : getItems().size();
	}

	/** The items shown (filtered and sorted). */
	public ObservableList<T> getItems() {
		// With sorting and filtering on, these are the sorted view's items, not the source.
		return getPaneList().getItems();
	}

	public Label getLabelCount() {
		if (mlblCount == null) {
			mlblCount = new Label();
			mlblCount.getStyleClass().add("count");
			mlblCount.setMaxWidth(Double.MAX_VALUE);
			mlblCount.setAlignment(Pos.CENTER_RIGHT);
			// The text follows the count of shown items, e.g. "# 12".
			mlblCount.textProperty().bind(getPaneList().itemCountProperty().asString("# %d"));
		}
		return mlblCount;
	}

	public StackPane getPaneCenter() {
		if (mpnlCenter == null)
			mpnlCenter = new StackPane();
		return mpnlCenter;
	}

	public HBox getPaneControl() {
		if (mpnlControl == null) {
			mpnlControl = new HBox(4);
			mpnlControl.getStyleClass().add("button-container");
			mpnlControl.setAlignment(Pos.CENTER_LEFT);
		}
		return mpnlControl;
	}

	public HBox getPaneFilter() {
		if (mpnlFilter == null) {
			// The filter field and the sorting choice share one row, and the field takes the spare
			// width.
			mpnlFilter = new HBox(8, getTextFieldFilter(), getComboSorting());
			mpnlFilter.getStyleClass().add("filter-container");
			mpnlFilter.setAlignment(Pos.CENTER_LEFT);
			HBox.setHgrow(getTextFieldFilter(), Priority.ALWAYS);
		}
		return mpnlFilter;
	}

	public BListView<T> getPaneList() {
		if (mlst == null) {
			mlst = new BListView<>();
			// Multiple selection, so deleteSelected and duplicateSelected may face several items.
			mlst.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
			mlst.setCellFactory(createCellFactory());
			// Shown whenever the list has no items, including when the filter hides every one.
			mlst.setPlaceholder(createNodeEmpty());
		}
		return mlst;
	}

	public BorderPane getPaneListContainer() {
		if (mpnlListContainer == null) {
			mpnlListContainer = new BorderPane(getPaneList());
			// The filter row sits above the list in one container, so editing in place swaps them
			// out together.
			mpnlListContainer.setTop(getPaneFilter());
		}
		return mpnlListContainer;
	}

	public TextField getTextFieldFilter() {
		if (mtfFilter == null) {
			mtfFilter = new SearchTextField();
			mtfFilter.promptTextProperty().bind(textSearchPromptProperty());
			mtfFilter.tooltipProperty().bind(new TooltipBinding(textSearchProperty()));
		}
		return mtfFilter;
	}

	/** Whether the control pane (buttons) sits below the list. */
	public BooleanProperty hasControlNodeProperty() {
		if (mpropHasControlNode == null)
			mpropHasControlNode = new SimpleBooleanProperty(this, "has control node", true);
		return mpropHasControlNode;
	}

	public ReadOnlyIntegerProperty itemCountProperty() {
		return getPaneList().itemCountProperty();
	}

	/** Shows or hides the filter field, the type filter and the sorting choice. */
	public void setFilterVisible(boolean fFilter, boolean fTypes, boolean fSorting) {
		getTextFieldFilter().setVisible(fFilter);
		getTextFieldFilter().setManaged(fFilter);
		getComboSorting().setVisible(fSorting);
		getComboSorting().setManaged(fSorting);
		// The row stays visible while any of the three is on; fTypes only affects this row here.
		getPaneFilter().setVisible(fFilter || fTypes || fSorting);
		// Managed follows visible, so a hidden part takes no space.
		getPaneFilter().setManaged(getPaneFilter().isVisible());
	}

	/** Shows the models of the list, filtered and sorted when the view was made so. */
	@SuppressWarnings("unchecked")
	public void setItems(ObservableList<? extends T> lstDataSource) {
		// Detaching from the old source first stops its changes from stamping the time.
		if (mlstSource != null)
			mlstSource.removeListener(mlistenerSource);
		mlstSource = lstDataSource;
		if (lstDataSource != null)
			lstDataSource.addListener(mlistenerSource);
		if (lstDataSource == null) {
			getPaneList().setItems(FXCollections.observableArrayList());
		} else if (mfSortedAndFiltered) {
			// Unchecked cast: FilteredList needs a list of T, and the source is only read as T
			// here.
			mlstFiltered = new FilteredList<T>((ObservableList<T>) lstDataSource);
			mlstSorted = createSortedList(mlstFiltered);
			updatePredicate();
			// A sorting choice made before the list was set is applied to the new sorted list.
			if (getComboSorting().getValue() != null)
				updateComparator();
			// The list view shows the sorted list, which wraps the filtered one, which wraps the
			// source.
			getPaneList().setItems((ObservableList<T>) mlstSorted);
		} else {
			getPaneList().setItems((ObservableList<T>) lstDataSource);
		}
		// Replacing the list counts as a change.
		updateLatestChange();
	}

	/** Time of the latest change of the list or of one of its models (as the list tells it). */
	public LongProperty latestChangeTimeProperty() {
		if (mpropLatestChangeTime == null)
			mpropLatestChangeTime = new SimpleLongProperty(this, "latest change time", 0);
		return mpropLatestChangeTime;
	}

	public void updateLatestChange() {
		long l = System.currentTimeMillis();
		// If the clock has not moved past the last stamp, the stamp goes up by one, so each change
		// gives a new value; e.g. two changes at time 500 give 500 and 501.
		latestChangeTimeProperty().set(l > latestChangeTimeProperty().get() ? l : latestChangeTimeProperty().get() + 1);
	}

	public void setSetupPaneFactory(Callback<T, ASetupPane<?>> factory) {
		mfactorySetupPane = factory;
	}

	private void updateBottom() {
		// Null when the flag is off, which removes the control pane from the bottom.
		Node node = hasControlNodeProperty().get() ? getPaneControl() : null;
		if (getBottom() != node)
			setBottom(node);
	}

	private void updatePredicate() {
		// Runs on each keystroke in the filter field, so the predicate is rebuilt from the current
		// text every time.
		if (mlstFiltered != null)
			mlstFiltered.setPredicate(createPredicate());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void updateComparator() {
		if (mlstSorted == null || getComboSorting().getValue() == null)
			return;
		// The entry's value is the sort key; its last dotted part names the bean property.
		String strKey = getComboSorting().getValue().getValue();
		// Compares the text forms ignoring case; e.g. "apple" comes before "Banana".
		Comparator<T> comp = Comparator.comparing((T item) -> sortValue(item, strKey), String.CASE_INSENSITIVE_ORDER);
		((SortedList) mlstSorted).setComparator(comp);
	}

	/** The value of the key's last part (e.g. "email" of "user.email") as the item's bean property. */
	private static String sortValue(Object item, String strKey) {
		// Without a dot, lastIndexOf gives -1 and the whole key is used; "user.email" gives
		// "email".
		String strProp = strKey.substring(strKey.lastIndexOf('.') + 1);
		try {
			for (PropertyDescriptor pd : Introspector.getBeanInfo(item.getClass()).getPropertyDescriptors()) {
				// Names match ignoring case, so "Email" finds the email property's getter.
				if (pd.getName().equalsIgnoreCase(strProp) && pd.getReadMethod() != null) {
					Object value = pd.getReadMethod().invoke(item);
					// A null value sorts as empty text, before any other text.
					return value == null ? "" : value.toString();
				}
			}
		} catch (Exception e) {
			// no such property: sorts by the text below
		}
		// Falls back to the item's text form when no readable property matches or reading it
		// fails.
		return String.valueOf(item);
	}

	/** The types that Add offers: entries of type ID and name. */
	public ObjectProperty<SortedList<Map.Entry<String, String>>> typesProperty() {
		if (mpropTypes == null)
			mpropTypes = new SimpleObjectProperty<>(this, "types",
					new SortedList<>(FXCollections.observableArrayList(), Comparator.comparing(Map.Entry::getValue, String.CASE_INSENSITIVE_ORDER)));
		return mpropTypes;
	}

	private StringProperty text(String strKey) {
		// Each key keeps one property for the view's life, so bindings made earlier see text set
		// later.
		return mmapText.computeIfAbsent(strKey, (k) -> new SimpleStringProperty(this, k, ""));
	}

	public StringProperty textAddProperty() {
		return text("add");
	}

	public StringProperty textCancelProperty() {
		return text("cancel");
	}

	public StringProperty textDeleteProperty() {
		return text("delete");
	}

	public StringProperty textDuplicateProperty() {
		return text("duplicate");
	}

	public StringProperty textEditProperty() {
		return text("edit");
	}

	public StringProperty textNoSortingDefinedProperty() {
		return text("noSortingDefined");
	}

	public StringProperty textSaveProperty() {
		return text("save");
	}

	public StringProperty textSearchPromptProperty() {
		return text("searchPrompt");
	}

	public StringProperty textSearchProperty() {
		return text("search");
	}

	public StringProperty textSetupTitleProperty() {
		return text("setupTitle");
	}

	public StringProperty textSortingProperty() {
		return text("sorting");
	}
}
