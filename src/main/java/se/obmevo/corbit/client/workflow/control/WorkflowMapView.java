package se.obmevo.corbit.client.workflow.control;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.logging.Level;

import javafx.animation.Interpolator;
import javafx.animation.ParallelTransition;
import javafx.animation.PathTransition;
import javafx.animation.ScaleTransition;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.css.CssMetaData;
import javafx.css.Styleable;
import javafx.event.EventHandler;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Skin;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseEvent;
import javafx.scene.shape.CubicCurveTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.Shape;
import javafx.util.Duration;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.WCContextMenu;
import se.obmevo.corbit.client.WCMenu;
import se.obmevo.corbit.client.manager.WeakWComponentManagerListener;
import se.obmevo.corbit.client.workflow.skin.WorkflowMapViewSkin;
import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.AWorkflowFilterModel;
import se.obmevo.corbit.common.AWorkflowSourceModel;
import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.corbit.common.IWorkflowSourceModel;
import se.obmevo.corbit.common.WComponentManagerListener;
import se.obmevo.corbit.common.WorkflowComponentCategoryType;
import se.obmevo.corbit.common.WorkflowComponentIDModel;
import se.obmevo.corbit.common.WorkflowMapLinkModel;
import se.obmevo.corbit.common.WorkflowMapModel;
import se.obmevo.corbit.common.util.CorbitWorkflowComponentUtil;
import se.obmevo.fx.BToggleSwitch;
import se.obmevo.fx.OkCancelListener;
import se.obmevo.fx.util.FXOSUtil;
import se.obmevo.util.LogUtil;
import se.obmevo.util.OSUtil;
import se.obmevo.util.StringUtil;
import se.obmevo.util.TextUtil;

public abstract class WorkflowMapView extends Control
{
  /** Default stylesheet class */
  private static final String DEFAULT_STYLE_CLASS = "station-workflow-view";

  /** Listener for changes in the backend workflow component models, held weakly by the manager */
  private WComponentManagerListener mlistenerWCManager;
  /** Listener for latest change time updates in a {@link WorkflowMapComponentView} */
  private ChangeListener<Number> mlistenerComponentLatestChange;
  /** Listener for location changes in a {@link WorkflowMapComponentView} - position or size */
  private ChangeListener<Number> mlistenerComponentLocationChange;
  /** Listener for changes in component's selection status */
  private ChangeListener<Boolean> mlistenerSelectionChanged;
  /** Listener for press on links */
  private EventHandler<MouseEvent> mhandlerLinkPress;
  /** Listener for press on component views */
  private EventHandler<MouseEvent> mhandlerViewPress;
  /** Listener for press in the map */
  private EventHandler<MouseEvent> mhandlerMousePressed;
  /** Listener for rubber band selection events */
  private EventHandler<MouseEvent> mhandlerRubberBand;
  /** The currently dragging node */
  private ObjectProperty<Node> mpropDropNode;
  /** The currently displayed map */
  private ObjectProperty<WorkflowMapModel> mpropMap;
  /** The initial container */
  private WorkflowMapComponentView mpnlInitialContainer;
  /** The error container */
  private WorkflowMapComponentView mpnlErrorContainer;
  /** The currently displayed list of {@link IWComponentModel} */
  private ObservableList<IWComponentModel> mlstWComponent;
  /** Currently existing links */
  private ObservableList<WorkflowMapComponentLink> mlstLink;
  /** Currently existing UI components */
  private ObservableList<WorkflowMapComponentView> mlstUIComponent;
  /** List of all input nodes */
  private ObservableList<WorkflowMapComponentInput> mlstInput;
  /** List of all output nodes */
  private ObservableList<WorkflowMapComponentOutput> mlstOutput;
  /** Add action button */
  private Button mbtnAddAction;
  /** Add filter button */
  private Button mbtnAddFilter;
  /** Add source button */
  private Button mbtnAddSource;
  /** Current drag link */
  private ObjectProperty<Shape> mpropDragCurve;
  /** Starting x of rubberband selection */
  private DoubleProperty mpropRubberbandX;
  /** Starting y of rubberband selection */
  private DoubleProperty mpropRubberbandY;
  /** Width of rubberband selection */
  private DoubleProperty mpropRubberbandWidth;
  /** Height of rubberband selection */
  private DoubleProperty mpropRubberbandHeight;
  /** Zoom factor */
  private DoubleProperty mpropZoom;
  /** Listener for output additions in components */
  private ListChangeListener<WorkflowMapComponentOutput> mlistenerOutput;
  /** The latest change in the model */
  private LongProperty mpropLatestChange;
  /** Flag to set for computing suggested layout when needed */
  private BooleanProperty mpropComputeSuggestedLayout;
  /** The previous press location */
  private Point2D mpntPress;
  /** Sortable source list */
  private SortedList<IWComponentModel> mlstSources;
  /** The delete menu item */
  private MenuItem mmenuItemDelete;
  /** The duplicate menu item */
  private MenuItem mmenuItemDuplicate;
  /** A flag to signal that the map is currently being updated */
  private boolean mfMapUpdate = false;
  /** Here we store if all errors should manually be active */
  private BooleanProperty mpropAllErrorActive;
  /** Here we store if unidentified errors should manually be active */
  private BooleanProperty mpropUnidentifiedErrorActive;
  /** Flag to show workflow related errors */
  private BToggleSwitch mchbShowWorkflowErrorHandling;
  /** Listener keeping the toggle in step with the shared error handling flag */
  private ChangeListener<Boolean> mlistenerShowWorkflowErrorHandling;
  /** Instance counter */
  private static int MI_ID = 1;
  /** Id of this instance */
  private int _miid = WorkflowMapView.MI_ID++;

  /**
   * Construct a {@link WorkflowMapView}.
   * <p>
   * Initializes stylesheet, maximum size and focus.
   * 
   * @category Constructor
   */
  public WorkflowMapView()
  {
    // Runs as part of a subclass's construction, and createContextMenu() calls the abstract
    // hasSources() from here. Java runs that override before the subclass's own field
    // initializers, so hasSources() must not depend on subclass fields.
    super();

    // Set maximum size
    setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
    // Stylesheet class
    getStyleClass().setAll(DEFAULT_STYLE_CLASS);
    // Allow focus
    setFocusTraversable(true);

    // Register for changes in the backend workflow component model items. The manager holds the
    // listener only weakly and the field holds it as long as the view, so a closed view is not
    // kept and updated by the manager.
    mlistenerWCManager = new WComponentManagerListener()
        {
          // ---------- Internal access ----------
          private void updateInternalModel(IWComponentModel mod)
          {
            // Every item with the same VCID is refreshed, but each keeps its own VIID.
            String strVIID = null;
            for (IWComponentModel item : getWorkflowItems())
              if (item.getVCID().equals(mod.getVCID()))
              {
                strVIID = item.getVIID();
                item.setModelProperties(mod.getModelProperties(), true, false);
                item.setVIID(strVIID);
              }
          }

          // -------------------- WComponentManagerListener methods --------------------
          @Override
          public void workflowComponentClassAdded(String strClassID)
          {
            // Nothing to do here
          }

          @Override
          public void workflowComponentClassRemoved(String strClassID)
          {
            // Nothing to do here
          }

          @Override
          public void workflowComponentAdded(IWComponentModel mod)
          {
            // Update
            updateInternalModel(mod);
          }

          @Override
          public void workflowComponentChanged(IWComponentModel mod)
          {
            // Update
            updateInternalModel(mod);
          }

          @Override
          public void workflowComponentRemoved(IWComponentModel mod)
          {
            // Nothing to do here
          }
        };
    CorbitWorkflowComponentUtil.getWorkflowComponentUtil().addWComponentManagerListener(new WeakWComponentManagerListener(mlistenerWCManager));

    // Create a context menu
    setContextMenu(createContextMenu());

    // Add event handler for removing drag curve when mouse leaves or releases
    addEventHandler(MouseEvent.MOUSE_EXITED, evt -> setDragCurve(null));

    // Add event handler for removing drag curve when mouse leaves or releases
    addEventHandler(MouseEvent.MOUSE_RELEASED, evt -> {
      // Remove drag curve
      setDragCurve(null);
      // Remove rubber band
      rubberbandWidthProperty().set(-1);
    });

    // Add event handler for selection
    addEventHandler(MouseEvent.MOUSE_PRESSED, getListenerMousePressed());

    // Add event handler for rubberbanding
    addEventHandler(MouseEvent.MOUSE_DRAGGED, getListenerRubberBand());
  }

  /** Adds an actionto the map
   * 
   * @param data the action
   * @category Model control
   * */
  public void addAction(AWorkflowActionModel data)
  {
    addModel(data);
  }

  /** Adds filter to the map
   * 
   * @param data the filter
   * @category Model control
   * */
  public void addFilter(AWorkflowFilterModel data)
  {
    addModel(data);
  }

  /** Creates a link in the map between two components
   * 
   * @param strSourceComponentVIID the source component's VIID
   * @param strSourceConnectorUID the source connector's UID
   * @param strDestinationComponentVIID the destionation component's VIID
   * @param strDestinationConnectorUID the destination connector's UID
   * @category Model control
   */
  public void addLink(String strSourceComponentVIID, String strSourceConnectorUID,
    String strDestinationComponentVIID, String strDestinationConnectorUID)
  {
    WorkflowMapComponentLink link = new WorkflowMapComponentLink();
    link.setSourceComponentVIID(strSourceComponentVIID);
    link.setSourceConnectorUID(strSourceConnectorUID);
    link.setDestinationComponentVIID(strDestinationComponentVIID);
    link.setDestinationConnectorUID(strDestinationConnectorUID);

    addLink(link);
  }

  /** Creates a link in the map between two components
   * 
   * @param link the link to add
   * @category Model control
   * */
  public void addLink(WorkflowMapComponentLink link)
  {
    // Ends are compared by VIID. The source VIID must not be null.
    if (link.getSourceComponentVIID().equals(link.getDestinationComponentVIID()))
      // Don't link with self
      return;

    // Save the link
    links().add(link);
  }

  /** Add a model to the map
   * 
   * @param data the model
   * 
   * @category Internals
   */
  protected void addModel(IWComponentModel data)
  {
    getWorkflowItems().add(data);
  }

  /** Adds a source to the map
   * 
   * @param data the source
   * */
  public void addSource(AWorkflowSourceModel data)
  {
    addModel(data);
  }

  /**
   * Returns if all errors are active
   * 
   * @category Getter
   */
  public BooleanProperty allErrorsActiveProperty()
  {
    if (mpropAllErrorActive == null)
      mpropAllErrorActive = new SimpleBooleanProperty(this, "all errors active", true);
    return mpropAllErrorActive;
  }

  /**
   * Returns if a suggested layout should be computed
   * 
   * @category Getter
   */
  public BooleanProperty computeSuggestedLayoutProperty()
  {
    if (mpropComputeSuggestedLayout == null)
      mpropComputeSuggestedLayout = new SimpleBooleanProperty(this, "compute suggested layout", false);
    return mpropComputeSuggestedLayout;
  }

  /**
   * Create context menu for this station editor
   * 
   * @return a new context menu
   * @category Internals
   */
  public ContextMenu createContextMenu()
  {
    // Create a new context menu
    WCContextMenu cm = new WCContextMenu();

    MenuItem itemResetLayout = new MenuItem(TextUtil.get("contextMenu-resetLayout"));
    Menu menuAddSource = new Menu(TextUtil.get("contextMenu-addSource"));
    Menu menuAddFilter = new Menu(TextUtil.get("contextMenu-addFilter"));
    Menu menuAddAction = new Menu(TextUtil.get("contextMenu-addAction"));

    itemResetLayout.setOnAction(evt -> computeSuggestedLayoutProperty().set(true));

    // The source submenu is left out entirely when the map does not allow sources.
    if (hasSources())
    {
      menuAddSource.getItems().addAll(createMenuExistingSources(), createMenuCreateSource());
      cm.getItems().add(menuAddSource);
    }

    menuAddFilter.getItems().addAll(createMenuExistingFilters(), createMenuCreateFilter());
    cm.getItems().add(menuAddFilter);

    menuAddAction.getItems().addAll(createMenuExistingActions(), createMenuCreateAction());

    cm.getItems().add(menuAddAction);
    cm.getItems().add(new SeparatorMenuItem());
    cm.getItems().add(getMenuItemDuplicate());
    cm.getItems().add(getMenuItemDelete());
    cm.getItems().add(new SeparatorMenuItem());
    cm.getItems().add(itemResetLayout);

    cm.setOnShowing(evt -> {});

    return cm;
  }

  /** Creates the default skin
   * @return the skin
   * @category Def */
  @Override
  protected Skin<?> createDefaultSkin()
  {
    return new WorkflowMapViewSkin(this);
  }

  /** Creates an animation for duplication effect
   * 
   * @param cmp
   * @category Internals
   */
  private void createDuplicateAnimation(final WorkflowMapComponentView cmp)
  {
    // Runs on a later pulse, so width and height reflect a laid-out view.
    Platform.runLater(() -> {
      // Compute delta
      double dStartX = cmp.locationXProperty().get();
      double dStartY = cmp.locationYProperty().get();
      double dDX = 50;
      double dDY = 50;

      ScaleTransition animScale = new ScaleTransition();
      // byX/byY add to the current scale, so a view at 1.0 goes to 2.2 and back. Two cycles of 150
      // ms with auto-reverse take 300 ms, inside the 700 ms path.
      animScale.setByX(1.2);
      animScale.setByY(1.2);
      animScale.setDuration(new Duration(150));
      animScale.setAutoReverse(true);
      animScale.setCycleCount(2);

      // The path starts at the view's centre. The view's translation therefore starts near zero
      // and ends at (dDX, dDY), arcing up and to the right on the way. Example: a 120×60 view
      // moves along a path from (60,30) to (110,80).
      PathElement[] rgpath = {new MoveTo(cmp.getWidth() / 2, cmp.getHeight() / 2),
          new CubicCurveTo(cmp.getWidth() / 2 + dDX / 2, cmp.getHeight() / 2 - dDY / 2, cmp.getWidth() / 2 + 3 * dDX / 2, cmp.getHeight() / 2,
              cmp.getWidth() / 2 + dDX, cmp.getHeight() / 2 + dDY),};
      Path path = new Path();
      path.getElements().setAll(rgpath);

      PathTransition animPath = new PathTransition();
      animPath.setPath(path);
      animPath.setOrientation(PathTransition.OrientationType.NONE);
      animPath.setInterpolator(Interpolator.EASE_BOTH);
      animPath.setDuration(new Duration(700));
      animPath.setCycleCount(1);
      // The translation is cleared and the location moved by the same 50,50, so the view stays
      // where the animation left it.
      animPath.setOnFinished(evt -> {
        // Reset location
        cmp.translateXProperty().set(0);
        cmp.translateYProperty().set(0);
        // Update
        cmp.setLocation(dStartX + dDX, dStartY + dDY, false);
        cmp.setSelected(true);
        cmp.toFront();
      });

      ParallelTransition animSeq = new ParallelTransition();
      animSeq.getChildren().add(animScale);
      animSeq.getChildren().add(animPath);

      animSeq.setNode(cmp);

      animSeq.play();
    });
  }

  /**
   * Create menu for creating new actions.
   * 
   * @return a new menu
   * @category Internals
   */
  private Menu createMenuCreateAction()
  {
    Menu menuCreateNew = new Menu(TextUtil.get("contextMenu-createNew"));
    for (IWComponentModel cls : CorbitClientUtil.getWComponentManager().getClasses())
    {
      if (cls instanceof AWorkflowActionModel)
      {
        MenuItem itemCreate = new MenuItem(cls.getClientTypeName());
        itemCreate.setOnAction(evt -> {
          CorbitClientUtil.getActionList().addNew(cls.getClassID(), new OkCancelListener()
          {
            private boolean mfListen = true;

            @Override
            public void ocResult(BUTTON btn, Object obj)
            {
              // Only the first OK result adds the new action. Any later callback on this listener
              // is ignored.
              if (mfListen && (btn == BUTTON.OK))
              {
                addAction((AWorkflowActionModel) obj);
              }
              mfListen = false;
            }
          });
        });
        menuCreateNew.getItems().add(itemCreate);
      }
    }
    return menuCreateNew;
  }

  /**
   * Create menu for creating new filters.
   * 
   * @return a new menu
   * @category Internals
   */
  private Menu createMenuCreateFilter()
  {
    Menu menuCreateNew = new Menu(TextUtil.get("contextMenu-createNew"));
    for (IWComponentModel cls : CorbitClientUtil.getWComponentManager().getClasses())
    {
      if (cls instanceof AWorkflowFilterModel)
      {
        MenuItem itemCreate = new MenuItem(cls.getClientTypeName());
        itemCreate.setOnAction(evt -> {
          CorbitClientUtil.getFilterList().addNew(cls.getClassID(), new OkCancelListener()
          {
            // Same one-shot rule as for actions: only the first OK adds the filter.
            private boolean mfListen = true;

            @Override
            public void ocResult(BUTTON btn, Object obj)
            {
              if (mfListen && (btn == BUTTON.OK))
              {
                addFilter((AWorkflowFilterModel) obj);
              }
              mfListen = false;
            }
          });
        });
        menuCreateNew.getItems().add(itemCreate);
      }
    }
    return menuCreateNew;
  }

  /**
   * Create menu for creating new sources.
   * 
   * @return a new menu
   * @category Internals
   */
  private Menu createMenuCreateSource()
  {
    Menu menuCreateNew = new Menu(TextUtil.get("contextMenu-createNew"));
    for (IWComponentModel cls : CorbitClientUtil.getWComponentManager().getClasses())
    {
      if (cls instanceof IWorkflowSourceModel)
      {
        MenuItem itemCreate = new MenuItem(cls.getClientTypeName());
        itemCreate.setOnAction(evt -> {
          CorbitClientUtil.getSourceList().addNew(cls.getClassID(), new OkCancelListener()
          {
            // Same one-shot rule: only the first OK adds the source.
            private boolean mfListen = true;

            @Override
            public void ocResult(BUTTON btn, Object obj)
            {
              if (mfListen && (btn == BUTTON.OK))
              {
                addSource((AWorkflowSourceModel) obj);
              }
              mfListen = false;
            }
          });
        });
        menuCreateNew.getItems().add(itemCreate);
      }
    }
    return menuCreateNew;
  }

  /**
   * Create menu for displaying existing actions.
   * 
   * @return a new menu
   * @category Internals
   */
  private WCMenu createMenuExistingActions()
  {
    WCMenu menu = new WCMenu(this, TextUtil.get("contextMenu-linkExisting"), CorbitClientUtil.wcActionList());
    menu.showFilterProperty().set(Boolean.TRUE);
    return menu;
  }

  /**
   * Create menu for displaying existing filters.
   * 
   * @return a new menu
   * @category Internals
   */
  private WCMenu createMenuExistingFilters()
  {
    WCMenu menu = new WCMenu(this, TextUtil.get("contextMenu-linkExisting"), CorbitClientUtil.wcFilterList());
    menu.showFilterProperty().set(Boolean.TRUE);
    return menu;
  }

  /**
   * Create menu for displaying existing sources.
   * 
   * @return a new menu
   * @category Internals
   */
  private WCMenu createMenuExistingSources()
  {
    WCMenu menu = new WCMenu(this, TextUtil.get("contextMenu-linkExisting"), CorbitClientUtil.wcSourceList());
    menu.showFilterProperty().set(Boolean.TRUE);
    return menu;
  }

  /**
   * Create the general error container.
   * 
   * @return the general error container
   * @category Internals
   */
  protected WorkflowMapComponentView createPaneErrorContainer()
  {
    return new WorkflowMapGeneralErrorView();
  }

  /**
   * Create the initial container.
   * 
   * @return the initial container
   * @category Internals
   */
  protected abstract WorkflowMapComponentView createPaneInitialContainer();

  /**
   * Delete the selected components.
   * 
   * @category Model control
   */
  public void doDeleteSelected()
  {
    // Both loops collect first and remove afterwards, so the lists are never changed while being
    // iterated.
    List<WorkflowMapComponentLink> lstLink = new ArrayList<>();
    List<WorkflowMapComponentView> lstCmp = new ArrayList<>();

    // Remove links
    for (WorkflowMapComponentLink link : links())
      if (link.isSelected())
        lstLink.add(link);
    for (WorkflowMapComponentLink link : lstLink)
      links().remove(link);

    // Remove UI components
    for (WorkflowMapComponentView view : UIComponents())
      if (view.isSelected())
        lstCmp.add(view);
    // Views are removed through their models, which also removes their views and attached links.
    // The initial and error containers are not in UIComponents and are never deleted here.
    for (WorkflowMapComponentView view : lstCmp)
      getWorkflowItems().remove(view.getComponentModel());
  }

  /**
   * Duplicate selected component
   * 
   * @param view the component view to duplicate
   * @category Model control
   */
  private void doDuplicate(final WorkflowMapComponentView view)
  {
    IWComponentModel mod = view.getComponentModel();
    try
    {
      // The copy is stored with the backend first, and the returned model is the one placed on the
      // map. Any listed exception prints a trace and adds nothing.
      mod = mod.createCopy();
      mod = CorbitClientUtil.saveWorkflowComponentToBackend(mod);
      mod.setSilent(true);
      mod.setModelProperty("temp.location.x.start", view.locationXProperty().get() + "", true);
      mod.setModelProperty("temp.location.y.start", view.locationYProperty().get() + "", true);
      // Only the presence of these temp properties and the ".start" values are read by modelAdded.
      mod.setModelProperty("temp.location.x", (view.locationXProperty().get() + 32) + "", true);
      mod.setModelProperty("temp.location.y", (view.locationYProperty().get() + 32) + "", true);
      mod.setSilent(false);
      addModel(mod);
      // The original is deselected. The animation's finish handler selects the copy.
      view.setSelected(false);
    } catch (InstantiationException | IllegalAccessException | IOException | InvocationTargetException | IllegalArgumentException | NoSuchMethodException | SecurityException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Duplicate selected components
   * 
   * @category Model control
   */
  public void doDuplicateSelected()
  {
    // A snapshot is taken because doDuplicate adds views to UIComponents while the loop runs.
    List<WorkflowMapComponentView> lst = new ArrayList<>();
    lst.addAll(UIComponents());
    Platform.runLater(() -> {
      for (WorkflowMapComponentView view : lst)
        if (view.isSelected() && isDuplicatable(view))
          doDuplicate(view);
    });
  }

  /**
   * Property showing the currently dragging {@link Shape}
   * 
   * @return the property
   * @category Getter
   */
  public ObjectProperty<Shape> dragCurveProperty()
  {
    if (mpropDragCurve == null)
      mpropDragCurve = new SimpleObjectProperty<Shape>(this, "drag curve");
    return mpropDragCurve;
  }

  /**
   * Property showing the currently dragging {@link Node}
   * 
   * @return the property
   * @category Getter
   */
  public ObjectProperty<Node> dropNodeProperty()
  {
    if (mpropDropNode == null)
      mpropDropNode = new SimpleObjectProperty<Node>(this, "drop node");
    return mpropDropNode;
  }

  /**
   * Finds a free location for a node
   * 
   * @return a location at x 20 below all existing components
   * @category Control
   */
  private Rectangle2D getFreeLocation()
  {
    // Starts at 0 and takes the largest bottom edge of the fixed containers and all views. The
    // width and height of the result are always 0.
    double dY = 0;

    if (getPaneInitialContainer() != null)
      dY = Math.max(dY, getPaneInitialContainer().locationYProperty().get() + getPaneInitialContainer().getHeight());

    if (getPaneGeneralErrorContainer() != null)
      dY = Math.max(dY, getPaneGeneralErrorContainer().locationYProperty().get() + getPaneGeneralErrorContainer().getHeight());

    for (WorkflowMapComponentView cmp : UIComponents())
    {
      dY = Math.max(dY, cmp.locationYProperty().get() + cmp.getHeight());
    }

    return new Rectangle2D(20, dY, 0, 0);
  }

  /**
   * Returns the add action button
   * 
   * @return the add action button
   * @category Getter
   */
  public final Button getButtonAddAction()
  {
    if (mbtnAddAction == null)
    {
      mbtnAddAction = new Button();
      mbtnAddAction.setText(TextUtil.get("addAction"));
      mbtnAddAction.getStyleClass().add("action-button");
      mbtnAddAction.setContextMenu(new WCContextMenu());
      mbtnAddAction.getContextMenu().getItems().addAll(createMenuCreateAction(), createMenuExistingActions());
      // Each button owns separate menus built here, independent of the control's context menu.
      mbtnAddAction.setOnAction(evt -> mbtnAddAction.getContextMenu().show(mbtnAddAction, Side.RIGHT, 4, 0));
    }
    return mbtnAddAction;
  }

  /**
   * Returns the add filter button
   * 
   * @return the add filter button
   * @category Getter
   */
  public final Button getButtonAddFilter()
  {
    if (mbtnAddFilter == null)
    {
      mbtnAddFilter = new Button();
      mbtnAddFilter.setText(TextUtil.get("addFilter"));
      mbtnAddFilter.getStyleClass().add("filter-button");
      mbtnAddFilter.setContextMenu(new WCContextMenu());
      mbtnAddFilter.getContextMenu().getItems().addAll(createMenuCreateFilter(), createMenuExistingFilters());
      mbtnAddFilter.setOnAction(evt -> mbtnAddFilter.getContextMenu().show(mbtnAddFilter, Side.RIGHT, 4, 0));
    }
    return mbtnAddFilter;
  }

  /**
   * Returns the add source button
   * 
   * @return the add source button
   * @category Getter
   */
  public final Button getButtonAddSource()
  {
    if (mbtnAddSource == null)
    {
      mbtnAddSource = new Button();
      mbtnAddSource.setText(TextUtil.get("addSource"));
      mbtnAddSource.getStyleClass().add("source-button");
      mbtnAddSource.setContextMenu(new WCContextMenu());
      mbtnAddSource.getContextMenu().getItems().addAll(createMenuCreateSource(), createMenuExistingSources());
      mbtnAddSource.setOnAction(evt -> mbtnAddSource.getContextMenu().show(mbtnAddSource, Side.RIGHT, 4, 0));
    }
    return mbtnAddSource;
  }

  /** Finds the {@link WorkflowMapComponentView} for a given VIID
   * 
   * @param strVIID the VIID
   * @return the {@link WorkflowMapComponentView}
   * @category Internals
   * */
  public WorkflowMapComponentView getComponentWithVIID(String strVIID)
  {
    for (WorkflowMapComponentView cmp : UIComponents())
    {
      if (cmp.getComponentModel().getVIID().equals(strVIID))
        return cmp;
    }
    return null;
  }

  /**
   * Returns the CSS meta data
   * 
   * @category Internal
   * @return the meta data
   */
  @Override
  public List<CssMetaData<? extends Styleable, ?>> getControlCssMetaData()
  {
    return getClassCssMetaData();
  }

  /**
   * Returns the current layout in XML
   * 
   * @return the layout in XML
   * 
   * @category Getter
   */
  private Element getCurrentWorkflowMapLayoutXML()
  {
    Document doc = null;
    Element elRoot = null;
    Element elListTmp = null;
    Element elTmp = null;
    Element elListConnTmp = null;
    Element elConnTmp = null;
    Element elConnSetup = null;

    try
    {
      // Create document
      doc = StringUtil.getEmptyDocument("workflowMapLayout");
      // Produces workflowMapLayout/components/component with category, type, viid, x and y, plus
      // connectorList/connector with type, uid, cviid, active and any setup XML.
      // setWorkflowLayoutXML reads type, viid, x, y, uid, active and a "setup" child. An
      // IOException returns what was built so far, or null.
      elRoot = doc.getDocumentElement();

      // List of components
      elListTmp = doc.createElement("components");
      elRoot.appendChild(elListTmp);

      // The fixed containers come first and have no component model. Their "type" attribute
      // ("initial"/"error") is how they are found again on load.
      List<WorkflowMapComponentView> lstView = new ArrayList<WorkflowMapComponentView>();
      if (getPaneInitialContainer() != null)
        lstView.add(getPaneInitialContainer());
      if (getPaneGeneralErrorContainer() != null)
        lstView.add(getPaneGeneralErrorContainer());
      lstView.addAll(UIComponents());

      for (WorkflowMapComponentView cmp : lstView)
      {
        // The component itself
        elTmp = doc.createElement("component");
        elListTmp.appendChild(elTmp);

        if (cmp.getComponentModel() != null)
        {
          elTmp.setAttribute("category", cmp.getComponentModel().getCategory().getCategory());
          elTmp.setAttribute("type", cmp.getComponentModel().getClientTypeName());
          elTmp.setAttribute("viid", cmp.getComponentModel().getVIID());
        } else if (cmp == getPaneInitialContainer())
          elTmp.setAttribute("type", "initial");
        else if (cmp == getPaneGeneralErrorContainer())
          elTmp.setAttribute("type", "error");

        elTmp.setAttribute("x", cmp.locationXProperty().get() + "");
        elTmp.setAttribute("y", cmp.locationYProperty().get() + "");

        elListConnTmp = doc.createElement("connectorList");
        elTmp.appendChild(elListConnTmp);

        // Connectors
        for (WorkflowMapComponentOutput conn : cmp.errorNodes())
        {
          elConnTmp = doc.createElement("connector");
          elListConnTmp.appendChild(elConnTmp);

          elConnTmp.setAttribute("type", "error");
          elConnTmp.setAttribute("uid", conn.getUID());
          elConnTmp.setAttribute("cviid", conn.getComponentVIID());
          elConnTmp.setAttribute("active", conn.isIgnored() ? "false" : "true");

          // An empty setup string writes no setup child. On load that restores as an empty string
          // again.
          if (!conn.setupXMLProperty().get().isEmpty())
          {
            // The parsed setup element belongs to another document and must be adopted before it
            // can be appended.
            elConnSetup = (Element) doc.adoptNode(StringUtil.getXMLRootElement(conn.setupXMLProperty().get()));
            elConnTmp.appendChild(elConnSetup);
          }
        }

        // Connectors
        for (WorkflowMapComponentOutput conn : cmp.outputNodes())
        {
          elConnTmp = doc.createElement("connector");
          elListConnTmp.appendChild(elConnTmp);

          elConnTmp.setAttribute("type", "output");
          elConnTmp.setAttribute("uid", conn.getUID());
          elConnTmp.setAttribute("cviid", conn.getComponentVIID());
          elConnTmp.setAttribute("active", conn.isIgnored() ? "false" : "true");

          if (!conn.setupXMLProperty().get().isEmpty())
          {
            elConnSetup = (Element) doc.adoptNode(StringUtil.getXMLRootElement(conn.setupXMLProperty().get()));
            elConnTmp.appendChild(elConnSetup);
          }

        }

      }
    } catch (IOException e)
    {
      // Ignore failure
    }

    return elRoot;
  }

  /**
   * Gets the target component for an output
   * <p>
   *
   * @param output the source connector
   * @return the destination component
   * 
   * @category Getter
   */
  public WorkflowMapComponentView getDestination(WorkflowMapComponentOutput output)
  {
    // Find a match
    if (output == null)
      return null;

    // Returns the destination of the first link leaving this exact connector, matched by UID and
    // component VIID. The destination is searched only among UIComponents.
    for (WorkflowMapComponentLink link : links())
      if ((output.getUID().equals(link.getSourceConnectorUID()) && (output.getComponentVIID().equals(link.getSourceComponentVIID()))))
        return getComponentWithVIID(link.getDestinationComponentVIID());

    return null;
  }

  /**
   * Returns the currently dragging {@link Shape}
   * 
   * @return the drag curve
   * @category Getter
   */
  public Shape getDragCurve()
  {
    return dragCurveProperty().get();
  }

  /** Gets all input nodes
   * 
   * @return all input nodes
   * @category Getter
   * */
  public final ObservableList<WorkflowMapComponentInput> getInputNodes()
  {
    if (mlstInput == null)
      mlstInput = FXCollections.observableArrayList();
    return mlstInput;
  }

  /**
   * Returns the listener for latest changes in {@link IWComponentModel}
   * 
   * @return the listener
   * @category Getter
   */
  private ChangeListener<Number> getListenerLatestChange()
  {
    if (mlistenerComponentLatestChange == null)
      mlistenerComponentLatestChange = new ChangeListener<Number>()
      {
        @Override
        public void changed(ObservableValue<? extends Number> o, Number oldV, Number newV)
        {
          updateLatestChange();
        }
      };
    return mlistenerComponentLatestChange;
  }

  /**
   * Returns the latest link press listener.
   * 
   * @return latest link press listener
   * @category Listener
   */
  private EventHandler<MouseEvent> getListenerLinkPress()
  {
    if (mhandlerLinkPress == null)
      mhandlerLinkPress = new EventHandler<MouseEvent>()
      {
        @Override
        public void handle(MouseEvent evt)
        {
          // Registered only on links in initLink, so the event source is a link.
          requestFocus();
          List<WorkflowMapComponentView> lstSelected = getSelectedDragableComponents();
          if (!lstSelected.contains(evt.getSource()))
            handleSelection((IWorkflowMapUIComponent) evt.getSource(), evt);
        }
      };
    return mhandlerLinkPress;
  }

  /**
   * Returns the listener for location changes in {@link IWComponentModel}
   * 
   * @return the listener
   * @category Getter
   */
  private ChangeListener<Number> getListenerLocationChange()
  {
    if (mlistenerComponentLocationChange == null)
      mlistenerComponentLocationChange = new ChangeListener<Number>()
      {
        @Override
        public void changed(ObservableValue<? extends Number> arg0, Number arg1, Number arg2)
        {
          // Location changes before a skin exists neither bump the change time nor request layout.
          if (getSkin() == null)
            return;

          updateLatestChange();

          setNeedsLayout(true);
        }
      };
    return mlistenerComponentLocationChange;
  }

  /**
   * Returns a listener highlighting on press 
   * 
   * @return the listener 
   * @category Getter
   */
  public EventHandler<MouseEvent> getListenerMousePressed()
  {
    if (mhandlerMousePressed == null)
      mhandlerMousePressed = new EventHandler<MouseEvent>()
      {
        @Override
        public void handle(MouseEvent evt)
        {
          requestFocus();
          // The press point anchors the rubber band for the following drag events.
          mpntPress = new Point2D(evt.getX(), evt.getY());

          // Detect drag work flow map component views
          if (!evt.isPopupTrigger())
            handleSelection(null, null);
        }
      };

    return mhandlerMousePressed;
  }

  /**
   * Returns the listener mirroring changes in the components' output nodes into the map's output node list.
   * 
   * @return the listener
   * @category Listener
   */
  private ListChangeListener<WorkflowMapComponentOutput> getListenerOutputNodes()
  {
    if (mlistenerOutput == null)
      mlistenerOutput = new ListChangeListener<WorkflowMapComponentOutput>()
      {
        @Override
        public void onChanged(javafx.collections.ListChangeListener.Change<? extends WorkflowMapComponentOutput> c)
        {
          // Mirrors a component's later output changes into the map-wide output list, removals
          // first.
          while (c.next())
          {
            if (!c.getRemoved().isEmpty())
              getOutputNodes().removeAll(c.getRemoved());

            if (!c.getAddedSubList().isEmpty())
              getOutputNodes().addAll(c.getAddedSubList());
          }
        }
      };
    return mlistenerOutput;
  }

  /**
   * Returns a listener for rubber band selection on drag
   * 
   * @return the listener 
   * @category Getter
   */
  public EventHandler<MouseEvent> getListenerRubberBand()
  {
    if (mhandlerRubberBand == null)
      mhandlerRubberBand = new EventHandler<MouseEvent>()
      {
        @Override
        public void handle(MouseEvent evt)
        {
          if (mpntPress != null)
          {
            // Normalises the rectangle so dragging up or left still gives positive sizes. Example:
            // a press at (100,80) and a drag to (40,120) give x 40, y 80, w 60, h 40.
            double dX = Math.min(mpntPress.getX(), evt.getX());
            double dY = Math.min(mpntPress.getY(), evt.getY());
            double dW = Math.max(mpntPress.getX(), evt.getX()) - dX;
            double dH = Math.max(mpntPress.getY(), evt.getY()) - dY;

            // Change properties
            rubberbandXProperty().set(dX);
            rubberbandYProperty().set(dY);
            rubberbandWidthProperty().set(dW);
            rubberbandHeightProperty().set(dH);

            // Each drag step replaces the whole selection with whatever intersects, including
            // links and the fixed containers. Earlier selection is not kept.
            selectComponentsUnderRubberBand();
          }
        }
      };

    return mhandlerRubberBand;
  }

  /**
   * Returns the listener for the selection changes in {@link IWComponentModel}.
   * 
   * @return the listener
   * @category Getter
   */
  private ChangeListener<Boolean> getListenerSelectionChanged()
  {
    if (mlistenerSelectionChanged == null)
      mlistenerSelectionChanged = new ChangeListener<Boolean>()
      {
        @Override
        public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
        {
          // Focus is requested only when something becomes selected, but the menus are refreshed
          // on every change.
          if (newValue)
            requestFocus();
          selectionChanged();
        }
      };

    return mlistenerSelectionChanged;
  }

  /**
   * Return the listener for press and focus in the view.
   * 
   * @return the listener
   * @category Getter
   */
  private EventHandler<MouseEvent> getListenerViewPress()
  {
    if (mhandlerViewPress == null)
      mhandlerViewPress = new EventHandler<MouseEvent>()
      {
        @Override
        public void handle(MouseEvent evt)
        {
          requestFocus();
        }
      };
    return mhandlerViewPress;
  }

  /**
   * Returns the delete menu item.
   * 
   * @return the delete menu item
   * @category Getter
   */
  private MenuItem getMenuItemDelete()
  {
    if (mmenuItemDelete == null)
    {
      mmenuItemDelete = new MenuItem(TextUtil.get("delete"));
      mmenuItemDelete.setOnAction(evt -> doDeleteSelected());

      // Add accelerator
      if (OSUtil.isWindows())
        mmenuItemDelete.setAccelerator(new KeyCodeCombination(KeyCode.D, KeyCombination.CONTROL_DOWN));
      else
        mmenuItemDelete.setAccelerator(new KeyCodeCombination(KeyCode.BACK_SPACE, KeyCombination.META_DOWN));
    }
    return mmenuItemDelete;
  }

  /**
   * Returns the duplicate menu item.
   * 
   * @return the duplicate menu item
   * @category Getter
   */
  private MenuItem getMenuItemDuplicate()
  {
    if (mmenuItemDuplicate == null)
    {
      mmenuItemDuplicate = new MenuItem(TextUtil.get("duplicate"));
      // On Windows, Ctrl+D is bound to delete, so duplicate gets no accelerator there. Elsewhere
      // delete uses Meta+Backspace and duplicate uses Meta+D.
      if (!OSUtil.isWindows())
        mmenuItemDuplicate.setAccelerator(new KeyCodeCombination(KeyCode.D, KeyCombination.META_DOWN));
      mmenuItemDuplicate.setOnAction(evt -> doDuplicateSelected());
    }
    return mmenuItemDuplicate;
  }

  /** Finds the Node for the given UID
   * 
   * @param strUID the UID
   * @return the node
   * @category Getter
   */
  public Node getNodeWithUID(String strUID)
  {
    Node node = null;
    // Inputs are searched before outputs and the first match wins, so UIDs must be unique across
    // the whole map. strUID must not be null.
    for (WorkflowMapComponentInput cmp : getInputNodes())
    {
      if (cmp.getUID().contentEquals(strUID))
      {
        node = cmp;
        break;
      }
    }

    if (node == null)
    {
      for (WorkflowMapComponentOutput cmp : getOutputNodes())
      {
        if (cmp.getUID().contentEquals(strUID))
        {
          node = cmp;
          break;
        }
      }
    }
    return node;
  }

  /** Gets all output nodes
   * 
   * @return all output nodes
   * @category Getter
   */
  public final ObservableList<WorkflowMapComponentOutput> getOutputNodes()
  {
    if (mlstOutput == null)
      mlstOutput = FXCollections.observableArrayList();
    return mlstOutput;
  }

  /**
   * Returns the pane used for adding general errors
   * 
   * @return the pane
   * @category Getter
   */
  public WorkflowMapComponentView getPaneGeneralErrorContainer()
  {
    if (mpnlErrorContainer == null)
    {
      // A subclass may return null, in which case the map has no error container. Only its
      // outputNodes are added here, and later changes to that list are not mirrored.
      mpnlErrorContainer = createPaneErrorContainer();
      if (mpnlErrorContainer != null)
      {
        initComponent(mpnlErrorContainer);
        getOutputNodes().addAll(mpnlErrorContainer.outputNodes());
      }
    }
    return mpnlErrorContainer;
  }

  /** Return the pane used as initial node
   * 
   * @return the pane
   * @category Getter
   */
  public WorkflowMapComponentView getPaneInitialContainer()
  {
    if (mpnlInitialContainer == null)
    {
      mpnlInitialContainer = createPaneInitialContainer();
      initComponent(mpnlInitialContainer);
      // createPaneInitialContainer must not return null. Its "INITIAL" output is the only
      // connector taken from it.
      getOutputNodes().add(mpnlInitialContainer.getOutputNodeWithUID("INITIAL"));
    }
    return mpnlInitialContainer;
  }

  /**
   * Find all selected and dragable components.
   * 
   * @return a list with all selected components
   * @category Getter
   */
  public List<WorkflowMapComponentView> getSelectedDragableComponents()
  {
    List<WorkflowMapComponentView> lstSelected = new ArrayList<>();
    if ((getPaneInitialContainer() != null) && getPaneInitialContainer().isSelected())
      lstSelected.add(getPaneInitialContainer());
    if ((getPaneGeneralErrorContainer() != null) && getPaneGeneralErrorContainer().isSelected())
      lstSelected.add(getPaneGeneralErrorContainer());

    for (WorkflowMapComponentView cmp : UIComponents())
    {
      if (cmp.isSelected())
        lstSelected.add(cmp);
    }
    return lstSelected;
  }

  /**
   * Returns a sorted list of all existing sources
   * 
   * @return the sorted sources
   * @category Getter
   */
  public SortedList<IWComponentModel> getSources()
  {
    // A live view of the items holding only SOURCE entries, sorted by name ignoring case. Every
    // name must be non-null.
    if (mlstSources == null)
      mlstSources = new SortedList<IWComponentModel>(new FilteredList<IWComponentModel>(getWorkflowItems(), new Predicate<IWComponentModel>()
      {
        @Override
        public boolean test(IWComponentModel t)
        {
          if ((t != null) && (t.getCategory() == WorkflowComponentCategoryType.SOURCE))
            return true;
          else
            return false;
        }
      }), (o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
    return mlstSources;
  }

  /** Gets the toggle for showing workflow error handling
   * 
   * @return the toggle
   */
  public BToggleSwitch getToggleShowWorkflowErrorHandling()
  {
    if (mchbShowWorkflowErrorHandling == null)
    {
      mchbShowWorkflowErrorHandling = new BToggleSwitch();
      mchbShowWorkflowErrorHandling.setText(TextUtil.get("showErrorHandling"));

      // The toggle and the shared property update each other. The loop ends because a property
      // fires only when its value actually changes.
      mchbShowWorkflowErrorHandling.selectedProperty().addListener((observable, oldValue, newValue) -> CorbitClientUtil.showWorkflowErrorHandlingProperty().set(newValue));
      mchbShowWorkflowErrorHandling.setSelected(CorbitClientUtil.showWorkflowErrorHandlingProperty().get());

      // Keeps this toggle in step when another view changes the shared flag.
      mlistenerShowWorkflowErrorHandling = (observable, oldValue, newValue) -> mchbShowWorkflowErrorHandling.setSelected(newValue);
      CorbitClientUtil.showWorkflowErrorHandlingProperty().addListener(new WeakChangeListener<Boolean>(mlistenerShowWorkflowErrorHandling));
    }
    return mchbShowWorkflowErrorHandling;
  }

  /**
   * Find the component view by its VIID
   * 
   * @param strVIID the VIID
   * @return the component view for the VIID
   * @category Getter
   */
  public WorkflowMapComponentView getUIComponentWithVIID(String strVIID)
  {
    // Also matches the fixed containers by their VIID, unlike getComponentWithVIID, which looks
    // only at UIComponents.
    if ((getPaneInitialContainer() != null) && strVIID.equals(getPaneInitialContainer().getVIID()))
      return getPaneInitialContainer();

    if ((getPaneGeneralErrorContainer() != null) && strVIID.equals(getPaneGeneralErrorContainer().getVIID()))
      return getPaneGeneralErrorContainer();

    for (WorkflowMapComponentView cmp : UIComponents())
    {
      if (cmp.getComponentModel().getVIID().equals(strVIID))
        return cmp;
    }
    return null;
  }

  /**
   * Returns the currently shown workflow map
   * 
   * @return the workflow map
   * @category Getter
   */
  public WorkflowMapModel getUpdatedWorkflowMap()
  {
    // A fresh model is filled from the current state, and the displayed map model is left
    // unchanged.
    WorkflowMapModel map = new WorkflowMapModel();
    saveWorkflow(map);
    return map;
  }

  /**
   * Returns the workflow items list
   * 
   * @return the workflow items to all processing models
   * @category Getter
   */
  public final ObservableList<IWComponentModel> getWorkflowItems()
  {
    if (mlstWComponent == null)
    {
      mlstWComponent = FXCollections.observableArrayList();
      mlstWComponent.addListener(new ListChangeListener<IWComponentModel>()
      {

        @Override
        public void onChanged(javafx.collections.ListChangeListener.Change<? extends IWComponentModel> c)
        {
          // Within each change, removals are handled before additions, so a replaced element loses
          // its view before the new one gets a view.
          synchronized (UIComponents())
          {
            while (c.next())
            {
              for (IWComponentModel mod : c.getRemoved())
                modelRemoved(mod);
              for (IWComponentModel mod : c.getAddedSubList())
                modelAdded(mod);
            }
          }

          // During setWorkflowMap the latest-change time is not bumped for each loaded item.
          if (!mfMapUpdate)
            updateLatestChange();
        }
      });
    }

    return mlstWComponent;
  }

  /**
   * Handle mouse event if component is selected or not.
   * <p>
   * Deselect all other views if keep old is not presed
   * 
   * @param cmp the component to select
   * @param evt the mouse event
   * @category Event handling
   */
  public void handleSelection(IWorkflowMapUIComponent cmp, MouseEvent evt)
  {
    // Nothing to do
    if (cmp == null)
      return;

    // Get flags
    boolean fKeepOld = FXOSUtil.isSelectionKeepingOld(evt);

    // Select the view
    if (!fKeepOld && !cmp.isSelected())
    {
      // Without the keep-old modifier, pressing an unselected item clears every selection, fixed
      // containers and links included. Pressing an already selected item keeps a multi-selection
      // intact.
      if (getPaneInitialContainer() != null)
        getPaneInitialContainer().setSelected(false);
      if (getPaneGeneralErrorContainer() != null)
        getPaneGeneralErrorContainer().setSelected(false);

      for (WorkflowMapComponentView cmpTmp : UIComponents())
        cmpTmp.setSelected(false);
      for (WorkflowMapComponentLink cmpTmp : links())
        cmpTmp.setSelected(false);
    }

    if (cmp != null)
      cmp.setSelected(true);
  }

  /**
   * Tests if sources are allowed
   * 
   * @return true if sources are allowed
   * @category Verification
   */
  protected abstract boolean hasSources();

  /**
   * Subscribes for container related events and properties
   * 
   * @param cmp the container at issue
   * @category Internals
   */
  private void initComponent(WorkflowMapComponentView cmp)
  {
    @SuppressWarnings("unused")
    IWComponentModel mod = cmp.getComponentModel();
    // These listener instances are shared and created once, so uninitComponent and uninitLink can
    // remove the same objects.
    cmp.addEventHandler(MouseEvent.MOUSE_PRESSED, getListenerViewPress());
    cmp.latestChangeTimeProperty().addListener(getListenerLatestChange());
    cmp.selectedProperty().addListener(getListenerSelectionChanged());
    cmp.locationChangeProperty().addListener(getListenerLocationChange());

    // The error view drives the map: the map's error flags are bound to it and cannot be set
    // directly while it exists. Every other view follows the map.
    if (cmp instanceof WorkflowMapGeneralErrorView)
    {
      // Make sure all errors are passed on to the map
      allErrorsActiveProperty().bind(cmp.allErrorsActiveProperty());
      unidentifiedErrorsActiveProperty().bind(cmp.unidentifiedErrorActiveProperty());
    } else
    {
      cmp.allErrorsActiveProperty().bind(allErrorsActiveProperty());
      // A view's unidentified errors are active only while all errors and the map's unidentified
      // flag are both active.
      cmp.unidentifiedErrorActiveProperty().bind(allErrorsActiveProperty().and(unidentifiedErrorsActiveProperty()));
    }
  }

  /**
   * Sets up the bindings of a link between two nodes
   * 
   * @param link the link at issue
   * @param nodeSource the start node
   * @param cmpSource the component with the start node
   * @param nodeDestination the end node
   * @param cmpDestination the component with the end node
   * 
   * @category Internals
   */
  private void initLink(WorkflowMapComponentLink link, WorkflowMapComponentOutput nodeSource, WorkflowMapComponentView cmpSource, WorkflowMapComponentInput nodeDestination,
      WorkflowMapComponentView cmpDestination)
  {
    // The selection listener is attached even to unresolved links, so selecting them still updates
    // the menus. uninitLink removes it again.
    link.selectedProperty().addListener(getListenerSelectionChanged());

    // Without both connectors and components the link gets no geometry bindings and is not added
    // to any connector's links.
    if ((nodeSource == null) || (cmpSource == null) || (nodeDestination == null) || (cmpDestination == null))
      return;

    link.addEventHandler(MouseEvent.MOUSE_PRESSED, getListenerLinkPress());
    link.errorLinkProperty().bind(nodeSource.errorNodeProperty());
    link.ignoredProperty().unbind();
    // A link is drawn as ignored when either of its ends is ignored.
    link.ignoredProperty().bind(nodeSource.ignoredProperty().or(nodeDestination.ignoredProperty()));
    link.startXProperty().bind(nodeSource.attachXProperty());
    link.startYProperty().bind(nodeSource.attachYProperty());
    link.endXProperty().bind(nodeDestination.attachXProperty());
    link.endYProperty().bind(nodeDestination.attachYProperty());

    // Handle link control points
    link.controlX1Property().bind(Bindings.createDoubleBinding(() -> {
      Point2D pntSource = new Point2D(nodeSource.attachXProperty().get(), nodeSource.attachYProperty().get());
      Point2D pntDest = new Point2D(nodeDestination.attachXProperty().get(), nodeDestination.attachYProperty().get());
      Point2D pnt = pntSource;

      // Control points push the curve out 40 px from the connector's side. On LEFT/RIGHT sides the
      // push grows to 80 px when the destination lies behind the connector. Example: a RIGHT
      // output at (100,50) with the destination at (20,120) gives control point 1 = (180,90).
      switch (nodeSource.getSide())
      {
        case TOP:
          if (pntDest.getY() > pntSource.getY())
          {
            pnt = pntDest.getX() > pntSource.getX() ? pntSource.add(40, 0) : pntSource.subtract(40, 0);
          }
          break;

        case BOTTOM:
          if (pntDest.getY() < pntSource.getY())
          {
            pnt = pntDest.getX() > pntSource.getX() ? pntSource.add(40, 0) : pntSource.subtract(40, 0);
          }
          break;

        case LEFT:
          // A LEFT output pushes further left by 80 px when the destination is to its right, so
          // the curve loops out before turning back.
          pnt = pntSource.subtract(pntDest.getX() > pntSource.getX() ? 80 : 40, 0);
          break;

        case RIGHT:
          pnt = pntSource.add(pntDest.getX() < pntSource.getX() ? 80 : 40, 0);
          break;

        default:
          break;
      }
      return pnt.getX();
    }, link.parentProperty(), nodeSource.attachXProperty(), nodeSource.attachYProperty(), nodeDestination.attachXProperty(), nodeDestination.attachYProperty()));

    link.controlY1Property().bind(Bindings.createDoubleBinding(() -> {
      Point2D pntSource = new Point2D(nodeSource.attachXProperty().get(), nodeSource.attachYProperty().get());
      Point2D pntDest = new Point2D(nodeDestination.attachXProperty().get(), nodeDestination.attachYProperty().get());
      Point2D pnt = pntSource;

      switch (nodeSource.getSide())
      {
        case TOP:
          // TOP and BOTTOM always offset 40 px vertically. For the x coordinate, a shift of 40 px
          // toward the destination is applied only when the destination lies on the opposite side.
          pnt = pntSource.subtract(0, 40);
          break;

        case BOTTOM:
          pnt = pntSource.add(0, 40);
          break;

        case LEFT:
          pnt = pntDest.getY() > pntSource.getY() ? pntSource.add(0, 40) : pntSource.subtract(0, 40);
          break;

        case RIGHT:
          pnt = pntDest.getY() > pntSource.getY() ? pntSource.add(0, 40) : pntSource.subtract(0, 40);
          break;

        default:
          break;
      }
      return pnt.getY();
    }, link.parentProperty(), nodeSource.attachXProperty(), nodeSource.attachYProperty(), nodeDestination.attachXProperty(), nodeDestination.attachYProperty()));

    link.controlX2Property().bind(Bindings.createDoubleBinding(() -> {
      Point2D pntSource = new Point2D(nodeSource.attachXProperty().get(), nodeSource.attachYProperty().get());
      Point2D pntDest = new Point2D(nodeDestination.attachXProperty().get(), nodeDestination.attachYProperty().get());
      Point2D pnt = pntDest;

      // For TOP/BOTTOM inputs the x control point stays at the destination connector.
      switch (nodeDestination.getSide())
      {
        case TOP:
          break;

        case BOTTOM:
          break;

        case LEFT:
          pnt = pntDest.subtract(pntDest.getX() < pntSource.getX() ? 80 : 40, 0);
          break;

        case RIGHT:
          pnt = pntDest.add(pntDest.getX() > pntSource.getX() ? 80 : 40, 0);
          break;

        default:
          break;
      }
      return pnt.getX();
    }, link.parentProperty(), nodeSource.attachXProperty(), nodeSource.attachYProperty(), nodeDestination.attachXProperty(), nodeDestination.attachYProperty()));

    link.controlY2Property().bind(Bindings.createDoubleBinding(() -> {
      Point2D pntSource = new Point2D(nodeSource.attachXProperty().get(), nodeSource.attachYProperty().get());
      Point2D pntDest = new Point2D(nodeDestination.attachXProperty().get(), nodeDestination.attachYProperty().get());
      Point2D pnt = pntDest;

      switch (nodeDestination.getSide())
      {
        case TOP:
          pnt = pntDest.subtract(0, 40);
          break;

        case BOTTOM:
          pnt = pntDest.add(0, 40);
          break;

        case LEFT:
          // A LEFT input bends vertically only when the source lies to its right. The bend points
          // away from the source's vertical side.
          if (pntDest.getX() < pntSource.getX())
            pnt = pntDest.getY() > pntSource.getY() ? pntDest.subtract(0, 40) : pntDest.add(0, 40);
          break;

        case RIGHT:
          if (pntDest.getX() > pntSource.getX())
            pnt = pntDest.getY() > pntSource.getY() ? pntDest.subtract(0, 40) : pntDest.add(0, 40);
          break;

        default:
          break;
      }
      return pnt.getY();
    }, link.parentProperty(), nodeSource.attachXProperty(), nodeSource.attachYProperty(), nodeDestination.attachXProperty(), nodeDestination.attachYProperty()));

    // Both connectors hold the link, and uninitLink removes it from both.
    nodeSource.links().add(link);
    nodeDestination.links().add(link);
  }

  /**
   * Checks if the component at issue can be duplicated.
   *
   * @param view the component
   * @return true if it can be duplicated else false
   * @category Control
   */
  private boolean isDuplicatable(WorkflowMapComponentView view)
  {
    // Only filters and actions can be duplicated. A null view or model maps to UNDEFINED, which
    // returns false.
    WorkflowComponentCategoryType cat = (view == null) || (view.getComponentModel() == null) ? WorkflowComponentCategoryType.UNDEFINED : view.getComponentModel().getCategory(); 

    switch (cat)
    {
      case FILTER:
      case ACTION:
        return true;

      default:
        return false;
    }
  }

  /**
   * Returns a property representing the latest change time
   * 
   * @return the property
   * @category Getter
   */
  public LongProperty latestChangeTimeProperty()
  {
    // Starts at creation time in ms. Two updates within the same millisecond store the same value
    // and fire no change.
    if (mpropLatestChange == null)
      mpropLatestChange = new SimpleLongProperty(this, "Latest change time", System.currentTimeMillis());
    return mpropLatestChange;
  }

  /**
   * Returns a list with current links
   * 
   * @return the links
   * @category Getter
   */
  public final ObservableList<WorkflowMapComponentLink> links()
  {
    if (mlstLink == null)
    {
      mlstLink = FXCollections.observableArrayList();
      mlstLink.addListener(new ListChangeListener<WorkflowMapComponentLink>()
      {
        @Override
        public void onChanged(javafx.collections.ListChangeListener.Change<? extends WorkflowMapComponentLink> c)
        {
          // A link is bound only when both ends resolve. The source VIIDs "INITIAL" and "ERROR"
          // select the fixed containers. A link whose source is not found stays listed without
          // bindings and is still saved.
          while (c.next())
          {
            WorkflowMapComponentView cmpSource = null;
            WorkflowMapComponentOutput connectorSource = null;
            WorkflowMapComponentView cmpDestination = null;
            WorkflowMapComponentInput connectorDestination = null;

            // Got link(s) to add
            for (WorkflowMapComponentLink link : c.getAddedSubList())
            {
              // Find the source component
              cmpSource = "INITIAL".equals(link.getSourceComponentVIID()) ? getPaneInitialContainer()
                  : "ERROR".equals(link.getSourceComponentVIID()) ? getPaneGeneralErrorContainer() : getUIComponentWithVIID(link.getSourceComponentVIID());
              if (cmpSource != null)
              {
                connectorSource = cmpSource.getOutputNodeWithUID(link.getSourceConnectorUID());
                cmpDestination = getUIComponentWithVIID(link.getDestinationComponentVIID());
                // The destination is looked up with getUIComponentWithVIID, which also matches the
                // fixed containers by their VIID. If it is missing, the link is removed on a later
                // pulse, because this list is still notifying the current change.
                if (cmpDestination != null)
                {
                  connectorDestination = cmpDestination.getInputConnector();

                  // Create link
                  initLink(link, connectorSource, cmpSource, connectorDestination, cmpDestination);
                } else
                  Platform.runLater(() -> links().remove(link));
              }
            }

            // Handle removal
            for (WorkflowMapComponentLink link : c.getRemoved())
            {
              // Find the source component
              cmpSource = "INITIAL".equals(link.getSourceComponentVIID()) ? getPaneInitialContainer()
                  : "ERROR".equals(link.getSourceComponentVIID()) ? getPaneGeneralErrorContainer() : getUIComponentWithVIID(link.getSourceComponentVIID());
              // Either end may already be gone when a link is removed. uninitLink accepts null
              // connectors and components.
              connectorSource = cmpSource == null ? null : cmpSource.getOutputNodeWithUID(link.getSourceConnectorUID());

              cmpDestination = getUIComponentWithVIID(link.getDestinationComponentVIID());
              connectorDestination = cmpDestination == null ? null : cmpDestination.getInputConnector();

              // Remove link
              uninitLink(link, connectorSource, cmpSource, connectorDestination, cmpDestination);
            }
          }

          if (!mfMapUpdate)
            updateLatestChange();
        }
      });
    }
    return mlstLink;
  }

  /**
   * Create a new {@link WorkflowMapComponentView} for a new model
   * 
   * @param mod the new {@link IWComponentModel}
   * @category Internals
   * */
  protected void modelAdded(IWComponentModel mod)
  {
    // An existing view whose model equals mod is reused, so re-adding a model does not create a
    // second view.
    WorkflowMapComponentView cmp = null;

    // See if we already have a view for this model - may be a bit costly in some situations...
    boolean fAnimate = false;
    for (int i = 0, iM = UIComponents().size(); i < iM; i++)
      if (UIComponents().get(i).getComponentModel().equals(mod))
        cmp = UIComponents().get(i);

    // Sources never get a view. They stay in the workflow items, and their links are still handled
    // by modelRemoved.
    if (mod.getCategory() == WorkflowComponentCategoryType.SOURCE)
      // Don't create ui parts for sources - permit for backward compatibility
      return;

    if (cmp == null)
    {
      cmp = new WorkflowMapComponentView();

      // Make sure we've got an up to date model copy
      IWComponentModel modSaved = CorbitClientUtil.getWComponentManager().getModelWithVCID(mod.getVCID());
      // Properties are refreshed from the manager's saved model, but this instance keeps its own
      // VIID. The VCID is shared by every instance of the component.
      if (modSaved != null)
      {
        String strVIID = mod.getVIID();
        mod.setModelProperties(modSaved.getModelProperties(), true, false);
        mod.setVIID(strVIID);
      }

      cmp.setComponentModel(mod);
      // Adding here runs UIComponentsAdded synchronously. That may place a view still at (0,0) at
      // a free location, and the duplicate start location set below then overrides it.
      UIComponents().add(cmp);

      // Check for duplicate animation
      if (cmp.getComponentModel().getModelProperty("temp.location.x", null) != null)
      {
        // A starting point exist
        cmp.setLocation(Double.parseDouble(cmp.getComponentModel().getModelProperty("temp.location.x.start", "100")), Double.parseDouble(cmp.getComponentModel().getModelProperty("temp.location.y.start", "100")), false);
        // Only the presence of "temp.location.x" is checked. The start position falls back to
        // 100,100. The end position comes from the 50 px delta in createDuplicateAnimation, not
        // from the stored x/y.
        fAnimate = true;

        // Removed at once so a later re-add of the same model does not animate again.
        cmp.getComponentModel().removeModelProperty("temp.location.x.start");
        cmp.getComponentModel().removeModelProperty("temp.location.y.start");
        cmp.getComponentModel().removeModelProperty("temp.location.x");
        cmp.getComponentModel().removeModelProperty("temp.location.y");
      }

      // Initialize
      initComponent(cmp);

      // Move out of sync
      final boolean fA = fAnimate;
      final WorkflowMapComponentView cmp2 = cmp;
      // Deferred to a later pulse. createDuplicateAnimation defers once more and then reads the
      // view's width and height to build its path.
      Platform.runLater(() -> {
        cmp2.toFront();
        if (fA)
          createDuplicateAnimation(cmp2);
      });
    }
  }

  /**
   * This property represents the currently loaded workflow map
   * 
   * @return the map
   * @category Getter
   */
  public ObjectProperty<WorkflowMapModel> modelProperty()
  {
    if (mpropMap == null)
    {
      mpropMap = new SimpleObjectProperty<WorkflowMapModel>(this, "workflow map");
      // The listener runs synchronously inside set(), so the mfMapUpdate flag raised by
      // setWorkflowMap covers the whole load. Items are cleared before links. Clearing the items
      // removes each view's links through modelRemoved, and links().clear() then drops any that
      // remain.
      mpropMap.addListener((observable, oldValue, newValue) -> {
        // Order matters. Items must be added before links, because links resolve their ends by
        // VIID among the views that the items create. The layout comes last because it places
        // views that must already exist.
        getWorkflowItems().clear();
        links().clear();
        if (newValue != null)
        {
          // Open the map
          IWComponentModel modT = null;
          IWComponentModel modAdd = null;
          for (WorkflowComponentIDModel wcid : newValue.getWorkflowItemIDs())
          {
            modT = CorbitWorkflowComponentUtil.getWorkflowComponentUtil().getModelWithVCID(wcid.getVCID());
            if (modT != null)
            {
              try
              {
                // The map works on its own copy. The VCID and VIID come from the map's ID entry,
                // so several instances of one component class can sit on the map with distinct
                // VIIDs.
                modAdd = modT.createCopy();
                modAdd.setVCID(wcid.getVCID());
                modAdd.setVIID(wcid.getVIID());
                // Clearing the temp properties means a loaded component never triggers the
                // duplicate animation in modelAdded.
                modAdd.removeModelProperty("temp.location.x.start");
                modAdd.removeModelProperty("temp.location.y.start");
                modAdd.removeModelProperty("temp.location.x");
                modAdd.removeModelProperty("temp.location.y");

                // Add the model
                addModel(modAdd);

              } catch (IllegalAccessException | InvocationTargetException | IllegalArgumentException | NoSuchMethodException | InstantiationException | SecurityException | IOException e)
              {
                LogUtil.log(Level.SEVERE, "Could not create workflow component copy", e);
              }
            } else
              LogUtil.log(Level.WARNING, "Could not load workflow component with VCID " + wcid.getVCID());
          }

          // Create links
          WorkflowMapComponentLink cmpLink = null;
          for (WorkflowMapLinkModel link : newValue.getWorkflowLinks())
          {
            cmpLink = new WorkflowMapComponentLink();
            cmpLink.setModel(link);
            addLink(cmpLink);
          }

          // Layout
          if ((newValue.getWorkflowMapLayoutXML() != null) && !newValue.getWorkflowMapLayoutXML().isBlank())
            try
            {
              // Only a non-blank layout is applied. A missing or blank layout asks for a suggested
              // layout instead.
              setWorkflowLayoutXML(StringUtil.getXMLRootElement(newValue.getWorkflowMapLayoutXML()));
            } catch (IOException e)
            {
              e.printStackTrace();
            }
          else
            resetWorkflowLayoutXML();
        }
      });
    }
    return mpropMap;
  }

  /** Action on model removal 
   * 
   * @param mod the removed model
   * @category Internals
   * */
  protected void modelRemoved(IWComponentModel mod)
  {
    WorkflowMapComponentView cmp = null;
    // Links are collected first and removed afterwards, because removing from links() while
    // iterating it would fail. A link found by both loops is listed twice, and the second remove
    // is a no-op.
    List<WorkflowMapComponentLink> lstLinkRemove = new ArrayList<WorkflowMapComponentLink>();

    // Check for view removal
    for (int i = 0, iM = UIComponents().size(); i < iM; i++)
      if (UIComponents().get(i).getComponentModel().equals(mod))
      {
        // Removes the first view for mod by index and stops, so the index loop is never used after
        // the list shrinks. The removal triggers UIComponentsRemoved.
        cmp = UIComponents().remove(i);

        // Handle links
        for (WorkflowMapComponentLink link : links())
        {
          if (link.isLinkedTo(cmp.getComponentModel()))
            lstLinkRemove.add(link);
        }

        if (cmp != null)
          uninitComponent(cmp);

        cmp = null;
        break;
      }

    // Remove links for sources
    for (WorkflowMapComponentLink link : links())
      if (link.isLinkedTo(mod))
        lstLinkRemove.add(link);

    // Now remove the relevant links
    for (WorkflowMapComponentLink link : lstLinkRemove)
      links().remove(link);
  }

  /**
   * Requests a suggested layout to be computed
   * 
   * @category Control
   */
  public void resetWorkflowLayoutXML()
  {
    // If the flag is still true from an earlier request, setting it again fires no change.
    computeSuggestedLayoutProperty().set(true);
  }

  /**
   * This property handles the handle height
   * <p>
   * NOTE: A value < 0 makes the rubber band invisible
   * 
   * @return the property
   * @category Getter
   */
  public DoubleProperty rubberbandHeightProperty()
  {
    if (mpropRubberbandHeight == null)
      mpropRubberbandHeight = new SimpleDoubleProperty(this, "rubber band height", -1);
    return mpropRubberbandHeight;
  }

  /**
   * This property handles the handle width
   * <p>
   * NOTE: A value < 0 makes the rubber band invisible
   * 
   * @return the property
   * @category Getter
   */
  public DoubleProperty rubberbandWidthProperty()
  {
    // A negative width hides the rubber band. Mouse release resets it to -1.
    if (mpropRubberbandWidth == null)
      mpropRubberbandWidth = new SimpleDoubleProperty(this, "rubber band width", -1);
    return mpropRubberbandWidth;
  }

  /**
   * This property handles the handle start x
   * 
   * @return the property
   * @category Getter
   */
  public DoubleProperty rubberbandXProperty()
  {
    if (mpropRubberbandX == null)
      mpropRubberbandX = new SimpleDoubleProperty(this, "rubber band x", 0);
    return mpropRubberbandX;
  }

  /** This property handles the handle start y
   * 
   * @return the property
   * @category Getter
   * */
  public DoubleProperty rubberbandYProperty()
  {
    if (mpropRubberbandY == null)
      mpropRubberbandY = new SimpleDoubleProperty(this, "rubber band y", 0);
    return mpropRubberbandY;
  }

  /**
   * Saves the current workflow to the map
   * 
   * @param map the map to save to
   * @category Control
   */
  public void saveWorkflow(WorkflowMapModel map)
  {
    // A null map is ignored. IDs follow the current item order and include sources, which have no
    // view.
    if (map != null)
    {
      // Save items
      List<WorkflowComponentIDModel> lstID = new ArrayList<>();
      for (IWComponentModel item : getWorkflowItems())
        lstID.add(new WorkflowComponentIDModel(item.getVCID(), item.getVIID(), item.getClassID()));
      map.setList("workflowComponentIDList", lstID);

      // Save links
      List<WorkflowMapLinkModel> lst = new ArrayList<>();
      for (WorkflowMapComponentLink cmp : links())
      {
        lst.add(cmp.getModel());
      }
      map.setList("workflowComponentLinkList", lst);

      // Save layout
      map.setWorkflowLayoutXML(getCurrentWorkflowMapLayoutXML());
    }
  }

  /** Selects components that intersect with rubberband 
   * 
   * @category User interaction
   * */
  private void selectComponentsUnderRubberBand()
  {
    // A width or height of -1, set on release, gives an empty box until the next drag sets real
    // sizes.
    Bounds rubberband = new BoundingBox(rubberbandXProperty().get(), rubberbandYProperty().get(), rubberbandWidthProperty().get(), rubberbandHeightProperty().get());
    if (getPaneInitialContainer() != null)
      getPaneInitialContainer().setSelected(rubberband.intersects(getPaneInitialContainer().getBoundsInParent()));
    if (getPaneGeneralErrorContainer() != null)
      getPaneGeneralErrorContainer().setSelected(rubberband.intersects(getPaneGeneralErrorContainer().getBoundsInParent()));

    for (WorkflowMapComponentView cmpTmp : UIComponents())
      cmpTmp.setSelected(rubberband.intersects(cmpTmp.getBoundsInParent()));
    for (WorkflowMapComponentLink cmpTmp : links())
      cmpTmp.setSelected(rubberband.intersects(cmpTmp.getBoundsInParent()));
  }

  /**
   * React to selection changes.
   * 
   * @category Verification
   */
  private void selectionChanged()
  {
    // The fixed containers are not counted. Links are counted only when no view is selected, which
    // is enough to enable delete.
    int iSelectedCount = 0;
    int iDuplicateEnabledCount = 0;

    // Find selection count
    for (WorkflowMapComponentView view : UIComponents())
    {
      if (view.isSelected())
      {
        iSelectedCount++;
        if (isDuplicatable(view))
          // Enable duplication
          iDuplicateEnabledCount++;
      }
    }

    // Check link selection
    if (iSelectedCount == 0)
    {
      // Find in links
      for (WorkflowMapComponentLink link : links())
      {
        if (link.isSelected())
          iSelectedCount++;
      }
    }

    // Enable/disable related menu items
    getMenuItemDuplicate().setDisable(iDuplicateEnabledCount == 0);
    // Duplicate needs at least one selected filter or action, whereas delete needs any selection.
    getMenuItemDelete().setDisable(iSelectedCount == 0);
  }

  /**
   * Set the currently dragging {@link Shape}
   * 
   * @param curve the drag curve
   * @category Setter
   */
  public void setDragCurve(Shape curve)
  {
    dragCurveProperty().set(curve);
  }

  /**
   * Sets a new workflow component layout based on external XML
   * 
   * @param elRoot
   * @category Setter
   */
  public void setWorkflowLayoutXML(Element elRoot)
  {
    NodeList lstCmp = null;
    NodeList lstConn = null;
    String strType = null;
    String strVIID = null;
    String strConnType = null;
    String strConnUID = null;
    Element elSetupXML = null;
    WorkflowMapComponentView cmp = null;

    try
    {
      // Matches component elements at any depth. If the query fails, lstCmp stays null and nothing
      // is placed.
      lstCmp = (NodeList) StringUtil.getXPathResult(elRoot, "//components/component", null, XPathConstants.NODESET);
    } catch (Exception e)
    {
      // Ignore failure
    }

    // Each component has its own try. An unknown VIID or a non-numeric x/y skips only that
    // component.
    for (int i = 0, iM = lstCmp == null ? 0 : lstCmp.getLength(); i < iM; i++)
    {
      try
      {
        strType = (String) StringUtil.getXPathResult(lstCmp.item(i), "./@type", null, XPathConstants.STRING);
        strVIID = (String) StringUtil.getXPathResult(lstCmp.item(i), "./@viid", null, XPathConstants.STRING);
        double dX = Double.parseDouble((String) StringUtil.getXPathResult(lstCmp.item(i), "./@x", null, XPathConstants.STRING));
        double dY = Double.parseDouble((String) StringUtil.getXPathResult(lstCmp.item(i), "./@y", null, XPathConstants.STRING));

        if ("initial".equals(strType))
          cmp = getPaneInitialContainer();
        else if ("error".equals(strType))
          cmp = getPaneGeneralErrorContainer();
        else
          cmp = getUIComponentWithVIID(strVIID);

        cmp.setLocation(dX, dY, true);

        // Set up connectors
        lstConn = (NodeList) StringUtil.getXPathResult(lstCmp.item(i), "./connectorList/connector", null, XPathConstants.NODESET);
        for (int iC = 0, iCM = lstConn == null ? 0 : lstConn.getLength(); iC < iCM; iC++)
        {
          try
          {
            strConnType = (String) StringUtil.getXPathResult(lstConn.item(iC), "./@type", null, XPathConstants.STRING);
            strConnUID = (String) StringUtil.getXPathResult(lstConn.item(iC), "./@uid", null, XPathConstants.STRING);
            // Only the literal "false" disables a connector. A missing attribute counts as active.
            boolean fConnActive = !"false".equals(StringUtil.getXPathResult(lstConn.item(iC), "./@active", null, XPathConstants.STRING));
            // Setup XML is restored only from a child named "setup". Without one, the connector's
            // setup becomes an empty string.
            elSetupXML = (Element) StringUtil.getXPathResult(lstConn.item(iC), "./setup", null, XPathConstants.NODE);

            // Output and error connectors are matched by UID within their own list. Other types
            // are ignored.
            switch (strConnType)
            {
              case "output":
                for (WorkflowMapComponentOutput conn : cmp.outputNodes())
                  if (conn.getUID().equals(strConnUID))
                  {
                    conn.setIgnored(!fConnActive);
                    conn.setupXMLProperty().set(elSetupXML == null ? "" : StringUtil.formatXML(elSetupXML));
                    break;
                  }
                break;

              case "error":
                for (WorkflowMapComponentOutput conn : cmp.errorNodes())
                  if (conn.getUID().equals(strConnUID))
                  {
                    conn.setIgnored(!fConnActive);
                    conn.setupXMLProperty().set(elSetupXML == null ? "" : StringUtil.formatXML(elSetupXML));
                    break;
                  }
                break;
            }
          } catch (Exception e)
          {
            // Ignore failure
          }
        }
        // End connector setup
      } catch (Exception e)
      {
        // Ignore failure
      }
    }
    lstConn = null;
    lstCmp = null;
    strVIID = null;
    strConnType = null;
    strConnUID = null;
    elSetupXML = null;
    cmp = null;
  }

  /**
   * Sets a new work flow map for display
   * 
   * @param map the new map
   * @category Setter
   */
  public void setWorkflowMap(WorkflowMapModel map)
  {
    // Suppresses updateLatestChange in the item and link listeners while the map loads. Setting
    // the same map instance again fires no change, so nothing is reloaded.
    mfMapUpdate = true;
    modelProperty().set(map);
    mfMapUpdate = false;
  }

  /**
   * Returns the list of existing components
   * 
   * @return the list of components
   * @category Getter
   */
  public final ObservableList<WorkflowMapComponentView> UIComponents()
  {
    if (mlstUIComponent == null)
    {
      mlstUIComponent = FXCollections.observableArrayList();
      mlstUIComponent.addListener((ListChangeListener<WorkflowMapComponentView>) c -> {
        while (c.next())
        {
          if (!c.getAddedSubList().isEmpty())
            UIComponentsAdded(c.getAddedSubList());

          if (!c.getRemoved().isEmpty())
            UIComponentsRemoved(c.getRemoved());
        }
      });
    }
    return mlstUIComponent;
  }

  /**
   * Reacts to addition of components
   * 
   * @param lst the added items
   * @category Listener
   */
  protected void UIComponentsAdded(List<? extends WorkflowMapComponentView> lst)
  {
    boolean fHasModel = false;
    // First create connectors for child components in map part
    for (WorkflowMapComponentView cmp : lst)
    {
      // Views without an input connector contribute only outputs.
      if (cmp.getInputConnector() != null)
        getInputNodes().add(cmp.getInputConnector());

      getOutputNodes().addAll(cmp.outputNodes());
      cmp.outputNodes().addListener(getListenerOutputNodes());

      // Find free place
      if ((cmp.locationXProperty().get() == 0) && (cmp.locationYProperty().get() == 0))
      {
        // A view at exactly (0,0) counts as unplaced. It goes to x 20, 13 px below the lowest
        // component. Example: if the lowest bottom edge is 300, it is placed at (20,313).
        Rectangle2D rectFree = getFreeLocation();
        cmp.setLocation(rectFree.getMinX(), rectFree.getMinY() + 13, true);
      }

      // Add model
      fHasModel = false;
      // Models are matched by VIID, so a view added directly to UIComponents gets its model into
      // the items. Views coming from modelAdded are already there, so they are not added twice.
      for (IWComponentModel mod : getWorkflowItems())
        if (mod.getVIID().equals(cmp.getComponentModel().getVIID()))
        {
          // Already got this model
          fHasModel = true;
          break;
        }
      if (!fHasModel)
      {
        addModel(cmp.getComponentModel());
      }

    }
    // Request a layout
    Platform.runLater(() -> requestLayout());
  }

  /**
   * Reacts to removal of components
   * 
   * @param lst the removed items
   * @category Listener
   */
  protected void UIComponentsRemoved(List<? extends WorkflowMapComponentView> lst)
  {
    // Remove connectors of the removed components
    for (WorkflowMapComponentView cmp : lst)
    {
      if (cmp.getInputConnector() != null)
        getInputNodes().remove(cmp.getInputConnector());
      getOutputNodes().removeAll(cmp.outputNodes());
      // The same shared listener instance is removed as was added.
      cmp.outputNodes().removeListener(getListenerOutputNodes());
    }

    // Request a layout
    Platform.runLater(() -> requestLayout());
  }

  /**
   * Returns if unidentified errors are (manually) active
   * 
   * @category Getter
   */
  public BooleanProperty unidentifiedErrorsActiveProperty()
  {
    if (mpropUnidentifiedErrorActive == null)
      mpropUnidentifiedErrorActive = new SimpleBooleanProperty(this, "unidentified errors active", true);
    return mpropUnidentifiedErrorActive;
  }

  /**
   * Removes subscription for container related events and properties
   * 
   * @param cmp the container at issue
   * @category Internals
   */
  private void uninitComponent(WorkflowMapComponentView cmp)
  {
    // Removes the subscriptions of the container
    cmp.removeEventHandler(MouseEvent.MOUSE_PRESSED, getListenerViewPress());
    cmp.latestChangeTimeProperty().removeListener(getListenerLatestChange());
    cmp.selectedProperty().removeListener(getListenerSelectionChanged());
    cmp.locationChangeProperty().removeListener(getListenerLocationChange());

    // Mirrors initComponent, unbinding whichever side was bound.
    if (cmp instanceof WorkflowMapGeneralErrorView)
    {
      allErrorsActiveProperty().unbind();
      unidentifiedErrorsActiveProperty().unbind();
    } else
    {
      cmp.allErrorsActiveProperty().unbind();
      cmp.unidentifiedErrorActiveProperty().unbind();
    }
  }

  /**
   * Removes a link between nodes
   * 
   * @param link the link at issue
   * @param nodeSource the start node
   * @param cmpSource the component with the start node
   * @param nodeDestination the end node
   * @param cmpDestination the component with the end node
   * 
   * @category Internals
   */
  private void uninitLink(WorkflowMapComponentLink link, WorkflowMapComponentOutput nodeSource, WorkflowMapComponentView cmpSource, WorkflowMapComponentInput nodeDestination,
      WorkflowMapComponentView cmpDestination)
  {
    // Null connectors are skipped, so a link whose end view is already gone can still be unbound.
    if ((nodeSource != null) && (nodeSource.links() != null))
      nodeSource.links().remove(link);

    if ((nodeDestination != null) && (nodeDestination.links() != null))
      nodeDestination.links().remove(link);

    link.selectedProperty().removeListener(getListenerSelectionChanged());
    link.ignoredProperty().unbind();
    link.removeEventHandler(MouseEvent.MOUSE_PRESSED, getListenerLinkPress());

    // Handle link end points
    link.startXProperty().unbind();
    link.startYProperty().unbind();
    link.endXProperty().unbind();
    link.endYProperty().unbind();

    // Handle link control points
    link.controlX1Property().unbind();
    link.controlY1Property().unbind();

    link.controlX2Property().unbind();
    link.controlY2Property().unbind();
  }

  /**
   * Updates the latest change time.
   * <p>
   * This will in turn update all views of this data (in all docks etc...)
   * 
   * @category Modification
   */
  public void updateLatestChange()
  {
    // Uses wall-clock milliseconds, so listeners see a value only when it differs from the last
    // one.
    latestChangeTimeProperty().set(System.currentTimeMillis());

    latestChangeTimeProperty().get();
  }

  /**
   * Returns the zoom factor property.
   * 
   * @return the property
   * @category Getter
   */
  public DoubleProperty zoomProperty()
  {
    if (mpropZoom == null)
      mpropZoom = new SimpleDoubleProperty(this, "zoom", 1.0);
    return mpropZoom;
  }
}
