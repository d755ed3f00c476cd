/*
 * Shows the live workflows in a filterable, sortable list with buttons to add, duplicate, edit,
 * delete, start, stop and export them, and a toggle that slides an activity detail pane in beside
 * the list. Selection changes are gathered into pending add and remove lists and applied to the
 * detail pane together after a 200 ms delay on a Timer thread. The lists are guarded by locking
 * the add list. Opening the detail pane animates a 0 to 1 visibility property, which swaps the
 * centre between the bare list and a split pane and drives the detail pane's width. Each refresh
 * of the latest change counts workflows flagged as preferring auto activation and shows a warning
 * with a combo box that applies one action to all of them.
 */
package se.obmevo.corbit.client.workflow;

import com.sun.javafx.PlatformUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Predicate;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.ListChangeListener;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Callback;
import javafx.util.Duration;

import javax.xml.transform.TransformerException;

import org.controlsfx.control.ToggleSwitch;

import se.obmevo.corbit.client.ACorbitSetupListView;
import se.obmevo.corbit.client.ClientLiveWorkflowModel;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.CorbitTransferNavigatorContent;
import se.obmevo.corbit.client.ServerBridge;
import se.obmevo.corbit.common.LiveWorkflowModel;
import se.obmevo.corbit.common.StationRunningState;
import se.obmevo.corbit.common.WorkflowSetupModel;
import se.obmevo.core.IVersionModel;
import se.obmevo.fx.ASetupPane;
import se.obmevo.fx.LFXUtil;
import se.obmevo.fx.NotificationLabel;
import se.obmevo.fx.OkCancelListener;
import se.obmevo.util.TextUtil;

public class WorkflowListPane extends ACorbitSetupListView<LiveWorkflowModel> implements CorbitTransferNavigatorContent
{
	/**
	 * Width of the detail pane during its animation, recomputed from the visibility property;
	 * created once by getBindingActivityWidth.
	 */
	private DoubleBinding					mbndActivityWidth;
	private VBox							mnodeNotification;
	private HBox							mnodeNotificationAutoActivate;
	private HBox							mnodeTop;
	private Label							mlblAutoActivateText;
	private Button							mbtnExport;
	private Button							mbtnStartWorkflow;
	private Button							mbtnStopWorkflow;
	private AutoActivateActionComboBox		mcmbAutoActivateAction;
	
  private ToggleSwitch mtoggleDetailActivity;
  private WorkflowActivityDetailPane mpnlDetailActivity;
  /**
   * When true, the detail pane is cached as a bitmap while it animates and uncached when the
   * animation ends.
   */
  private static final boolean CACHE_ANIMATION = PlatformUtil.isEmbedded();
  private static final Duration ACTIVITY_DETAIL_EXPAND_DURATION = new Duration(350);
  private static final Duration ACTIVITY_DETAIL_COLLAPSE_DURATION = new Duration(170);
  private Timeline mtimelineDetailAnimationTransition;
  private DoubleProperty mpropActivityDetailVisibility;
  private SplitPane mpnlSplit;
  private WorkflowActivityDetailPane mpnlActivityDetail;
  /**
   * Selection changes not yet applied to the detail pane; the add list also serves as the lock for
   * both lists.
   */
  private List<LiveWorkflowModel> mlstAdd;
  private List<LiveWorkflowModel> mlstRemove;
  /**
   * Timer that delays applying selection changes; it is replaced after each cancel because a
   * cancelled Timer cannot schedule again.
   */
  private Timer mtimerWorkflowSelection;

	public WorkflowListPane()
		{
		super(CorbitClientUtil.getLiveWorkflowManager(), mod -> { return new WorkflowSetupPane(); });
		
		// Deferred with runLater so the flag is set after construction, including the base class
		// setup, has finished.
		Platform.runLater(() -> hasControlNodeProperty().set(false));
    
    this.getPaneList().getSelectionModel().getSelectedItems().addListener(new ListChangeListener<LiveWorkflowModel>()
      {
			@Override public void onChanged(Change<? extends LiveWorkflowModel> c)
				{
				// Cancels any delayed update still pending, so several quick selection changes
				// lead to one update.
				getTimerWorkflowSelection().cancel();
				
				// Change events arrive on the FX thread while updateWorkflowSelection runs on the
				// timer thread, so both lock the same list object.
				synchronized (getWorkflowsToAdd())
					{
					while (c.next())
						{
						if(c.wasAdded())
							{
							getWorkflowsToAdd().addAll(c.getAddedSubList());
							}
						if(c.wasRemoved())
							{
							getWorkflowsToRemove().addAll(c.getRemoved());
							}
						}
					}
				
				// Dropping the cancelled timer makes the next getTimerWorkflowSelection call
				// create a new one.
				mtimerWorkflowSelection = null;
				
				// Delay the update so rapid selection changes are handled together
				getTimerWorkflowSelection().schedule(new TimerTask() { @Override public void run()
					{
					// Runs on the Timer's background thread, not the FX thread.
					updateWorkflowSelection();
					}}, 200);
				}
      });

		// Each sorting column pairs a localized label with a sort key.
		getComboSorting().
		addSortingColumn(TextUtil.get("active"), 
							"station.active");
		getComboSorting().
		addSortingColumn(TextUtil.get("name"), 
							"station.name");	
		getComboSorting().
		addSortingColumn(TextUtil.get("queue"), 
							"station.queue");	
		getComboSorting().
		addSortingColumn(TextUtil.get("processing"), 
							"station.processing");
		getComboSorting().
		addSortingColumn(TextUtil.get("handledOk"), 
							"station.handled.ok");	
		getComboSorting().
		addSortingColumn(TextUtil.get("handledError"), 
							"station.handled.error");	
		getComboSorting().
		addSortingColumn(TextUtil.get("handledIgnored"), 
							"station.handled.ignored");
		
		getStyleClass().addAll("plugin-list", "workflow-list");
		textSetupTitleProperty().set(TextUtil.get("workflowSetup"));
		setFilterVisible(true, false, true);
		}

	public DoubleProperty activityDetailVisibilityProperty() 
		{
	      if(mpropActivityDetailVisibility == null) 
	      	{
	            // The property runs from 0 (hidden) to 1 (fully shown) and is animated by
	            // doActivityDetailAnimationTransition; its value also scales the detail pane width
	            // through getBindingActivityWidth.
	            mpropActivityDetailVisibility = new SimpleDoubleProperty(this, "activity detail visibility", 0)
	            	{
	                @Override protected void invalidated() 
	                	{
	            		// At exactly 0 only the list container stays in the centre, so the split
	            		// pane and its divider vanish once a collapse ends.
	            		if(get() == 0)
	            			{
	            			getPaneCenter().getChildren().clear();
	            			getPaneCenter().getChildren().add(getPaneListContainer());
	            			}
	            		else if(!getChildren().contains(getPaneActivityDetail()))
	            			{
	            			// Any value above 0 puts the list container and the detail pane side
	            			// by side in the split pane, which then becomes the centre's only
	            			// child.
	            			getPaneCenter().getChildren().clear();
	            			getPaneSplit().getItems().clear();
	            			getPaneSplit().getItems().addAll(getPaneListContainer(), getPaneActivityDetail());
	            			getPaneCenter().getChildren().add(getPaneSplit());
	            			}
	                
	            		// Asks for a new layout pass so the centre content and the bound width
	            		// take effect at once.
	            		requestLayout();
	                	}   
	            	};
	        	}
	        return mpropActivityDetailVisibility;
	    	}
	
	@Override protected Callback<ListView<LiveWorkflowModel>, ListCell<LiveWorkflowModel>> createCellFactory()
		{
		return new Callback<ListView<LiveWorkflowModel>, ListCell<LiveWorkflowModel>>() 
		   {

		      // Each cell opens the editor either through its own edit action or through a plain
		      // double click.
		      @Override public ListCell<LiveWorkflowModel> call(ListView<LiveWorkflowModel> param) 
		      	{
		    	  WorkflowListCell renderer = new WorkflowListCell();
		    	  
		    	 renderer.setOnEditAction((e) ->  { startEdit(renderer.getItem(), null); }); 
		    	 renderer.addEventHandler(MouseEvent.MOUSE_CLICKED,(evt)->
              {
              // Popup trigger clicks are skipped so a context menu click does not also open the
              // editor.
              if (evt.getClickCount() == 2 && !evt.isPopupTrigger()) 
                	{
                  startEdit(renderer.getItem(), null);
                	}
              });
		        return renderer;
		      	}
		   };
		}
	
	
	@Override public WorkflowSetupModel createDefaultModel(String strTypeID)
		{
		return new WorkflowSetupModel();
		}

	@Override protected Node createNodeEmpty()
		{
		return createEmptyLabel(TextUtil.get("noItemCreated"));
		}

	@Override protected LiveWorkflowModel createNewModel(String strTypeID)
		{
		// The new live model holds a default setup as a temporary model and takes over that
		// setup's two ids.
		ClientLiveWorkflowModel mod = new ClientLiveWorkflowModel();
		
		WorkflowSetupModel modSetup = createDefaultModel(strTypeID);
		
		mod.setTempSetupModel(modSetup);
		mod.setVCID(modSetup.getVCID());
		mod.setVIID(modSetup.getVIID());
		return mod;
		}

	
	@Override protected Predicate<LiveWorkflowModel> createPredicate()
		{
		final String strText = getTextFieldFilter().getText();
		
		// An empty or null filter text gives a null predicate; any other text matches names
		// case-insensitively as a substring, e.g. filter "IMP" matches "Daily import".
		Predicate<LiveWorkflowModel> p = (strText == null || strText.isEmpty()) ? null : new Predicate<LiveWorkflowModel>()
			{
			@Override public boolean test(LiveWorkflowModel t)
				{
				String strLowerCaseFilter = strText.toLowerCase();
				
				if(t.getName().toLowerCase().contains(strLowerCaseFilter))
					return true;
				
				return false;
				}
			};
			
			return p;
		}

	@Override protected Scene createSceneForEdit(String strStageUID, ASetupPane<?> pnlSetup, OkCancelListener listenerOC) 
		{
		return CorbitClientUtil.createEditScene(strStageUID, (ASetupPane<? extends IVersionModel>)pnlSetup, listenerOC);
		}
	
	/**
	 * Animates the visibility property from wherever it is now to 1 to show or 0 to hide; starting
	 * from the current value lets a reversal mid-animation continue smoothly, e.g. reversing at
	 * 0.6 collapses from 0.6 rather than from 1.
	 */
	private void doActivityDetailAnimationTransition(boolean fShow) 
		{
        double dStartValue = activityDetailVisibilityProperty().get();
        Duration duration;
        if(fShow)
        	{
            duration = ACTIVITY_DETAIL_EXPAND_DURATION;
        	}
        else
        	{
            duration = ACTIVITY_DETAIL_COLLAPSE_DURATION;
        	}

        // A running transition is stopped first, so two timelines never drive the property at
        // once.
        if (mtimelineDetailAnimationTransition != null && mtimelineDetailAnimationTransition.getStatus()!= Timeline.Status.STOPPED) 
        	{
            mtimelineDetailAnimationTransition.stop();
        	}
        
        mtimelineDetailAnimationTransition = new Timeline();
        mtimelineDetailAnimationTransition.setCycleCount(1);
        KeyFrame k1;
        KeyFrame k2;
        
        if(fShow)
        	{
            // At the start the detail pane's min and max width are bound to the width binding, so
            // its width follows the animated visibility instead of the split pane divider.
            k1 = new KeyFrame(Duration.ZERO, (event) -> 
            	{
                getPaneActivityDetail().minWidthProperty().bind(getBindingActivityWidth());
                getPaneActivityDetail().maxWidthProperty().bind(getBindingActivityWidth());
                
                if (CACHE_ANIMATION) 
                	{
                	getPaneActivityDetail().setCache(true);
                	}
            	},
            	new KeyValue(activityDetailVisibilityProperty(), dStartValue, Interpolator.EASE_IN));
            
            // At the end the width is unbound and given open limits again, so the user can drag
            // the split pane divider freely.
            k2 = new KeyFrame(duration, (event) -> 
            	{
                getPaneActivityDetail().minWidthProperty().unbind();
                getPaneActivityDetail().maxWidthProperty().unbind();
                
                getPaneActivityDetail().setMinWidth(0);
                getPaneActivityDetail().setMaxWidth(Double.MAX_VALUE);
                
                if (CACHE_ANIMATION) 
                	{
                    getPaneActivityDetail().setCache(false);
                	}  
            	}, 
            		new KeyValue(activityDetailVisibilityProperty(), 1.0, Interpolator.EASE_OUT));
        	}
		else
        	{
            // Collapse uses the same width binding and release as expansion, only with the shorter
            // duration and a target of 0.
            k1 = new KeyFrame(Duration.ZERO, (event) -> 
            	{
                getPaneActivityDetail().minWidthProperty().bind(getBindingActivityWidth());
                getPaneActivityDetail().maxWidthProperty().bind(getBindingActivityWidth());
                
                if (CACHE_ANIMATION) 
                	{
                    getPaneActivityDetail().setCache(true);
                	}
	            }, 
            	new KeyValue(activityDetailVisibilityProperty(), dStartValue, Interpolator.EASE_IN));
        	
            k2 = new KeyFrame(duration, (event) -> 
	            {
                getPaneActivityDetail().minWidthProperty().unbind();
                getPaneActivityDetail().maxWidthProperty().unbind();
                
                getPaneActivityDetail().setMinWidth(0);
                getPaneActivityDetail().setMaxWidth(Double.MAX_VALUE);
                
                if (CACHE_ANIMATION) 
                	{
                    getPaneActivityDetail().setCache(false);
                	}
	            }, 
	            new KeyValue(activityDetailVisibilityProperty(), 0, Interpolator.EASE_OUT));
        	}
        
        mtimelineDetailAnimationTransition.getKeyFrames().setAll(k1, k2);
        mtimelineDetailAnimationTransition.play();
    	}
	
	/**
	 * Builds a new client model from a copy of the item's setup, taking only the copy's two ids.
	 */
	@Override protected LiveWorkflowModel duplicate(LiveWorkflowModel item) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException, IOException
		{
		LiveWorkflowModel mod = new ClientLiveWorkflowModel();
		
		WorkflowSetupModel modSetup = (WorkflowSetupModel)item.getWorkflowSetupModel().createCopy();
		mod.setVCID(modSetup.getVCID());
		mod.setVIID(modSetup.getVIID());
		
		return mod;
		}

	
	/**
	 * Copies each selected workflow's setup, adds a localized copy suffix to the name and saves it
	 * through the server bridge; a failure is printed and the loop goes on with the next item.
	 */
	@Override protected void duplicateSelected()
		{
		WorkflowSetupModel modSetup = null;
		
		for (LiveWorkflowModel item: this.getPaneList().getSelectionModel().getSelectedItems())
			{
			try
				{
				modSetup = (WorkflowSetupModel)item.getWorkflowSetupModel().createCopy();
				modSetup.setName(modSetup.getName() + " " + TextUtil.get("copySuffix"));
				
				ServerBridge.getCommonInstance().doSave(modSetup);
				}
			catch (InstantiationException | IllegalAccessException | IOException | TransformerException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e)
				{
				e.printStackTrace();
				}
			}
		}

	@Override protected void editWillStart(LiveWorkflowModel mod)
		{
		super.editWillStart(mod);
	
		// Runs after the base class preparation, so the workflow map is checked and fixed before
		// the editor shows the setup.
		CorbitClientUtil.workflowMapCheckAndFix(mod.getWorkflowSetupModel());
		}
	
	/**
	 * Collects the setup model of each selected workflow, in selection order, and hands them to a
	 * non-modal export dialog brought to the front.
	 */
	private void exportSelected()
		{
		List<LiveWorkflowModel> lstMod = this.getPaneList().getSelectionModel().getSelectedItems();
		List<WorkflowSetupModel> lstSetupMod = new ArrayList<WorkflowSetupModel>();
		
		for (LiveWorkflowModel mod: lstMod)
			lstSetupMod.add(mod.getWorkflowSetupModel());
			
		WorkflowExportDialog dlgExport = new WorkflowExportDialog(lstSetupMod);
		
		dlgExport.show();
		dlgExport.toFront();
		}
	
	@Override protected void fillControl(HBox pnl)
		{
		pnl.getChildren().add(getButtonAdd());
		pnl.getChildren().add(getButtonDuplicate());
		pnl.getChildren().add(getButtonEdit());
		pnl.getChildren().add(getButtonDelete());
		pnl.getChildren().add(getButtonStartWorkflow());
		pnl.getChildren().add(getButtonStopWorkflow());
		pnl.getChildren().add(getButtonExport());
		pnl.getChildren().add(getLabelCount());
		
		// The count label takes all free width, so it fills the rest of the control bar after the
		// buttons.
		HBox.setHgrow(getLabelCount(), Priority.ALWAYS);
		}
	
	private double getActivityDetailsPrefWidth() 
		{
		// Scales the detail pane's preferred width, with a floor of 400, by the visibility; e.g.
		// visibility 0.5 with a preferred width of 300 gives 0.5 × 400 = 200.
		return activityDetailVisibilityProperty().get() * Math.max(getPaneActivityDetail().prefWidth(-1), 400);
		}
	
	protected DoubleBinding getBindingActivityWidth() 
		{
        if (mbndActivityWidth == null) 
        	{
            // Depends only on the visibility property, so it recomputes each animation frame but
            // not when the detail pane's content changes.
            mbndActivityWidth = Bindings.createDoubleBinding(() -> { return getActivityDetailsPrefWidth(); }, activityDetailVisibilityProperty());
        	}

        return mbndActivityWidth;
    	}
	
	protected Button getButtonExport()
		{
		if(mbtnExport == null)
			{
			mbtnExport = new Button();
			mbtnExport.setText(TextUtil.get("export"));
			mbtnExport.setGraphic(LFXUtil.createIconPane(16, "export"));
			// Disabled while nothing is selected; the selected index property serves as the
			// trigger to recompute.
			mbtnExport.disableProperty().bind(Bindings.createBooleanBinding(() -> { return this.getPaneList().getSelectionModel().isEmpty(); }, this.getPaneList().getSelectionModel().selectedIndexProperty()));
			mbtnExport.setOnAction((e) -> exportSelected());
			}
		return mbtnExport;
		}
	
	protected Button getButtonStartWorkflow()
		{
		if(mbtnStartWorkflow == null)
			{
			mbtnStartWorkflow = new Button(TextUtil.get("startWorkflow"));
			mbtnStartWorkflow.setOnAction((evt) -> setSelectedWorkflowsRunning(true));
			// Enabled when at least one selected workflow is STOPPED, e.g. one running and one
			// stopped selected enables both start and stop.
			mbtnStartWorkflow.disableProperty().bind(Bindings.createBooleanBinding(() -> 
				{ 
				boolean fAnyStopped = false;
				// The selection is copied before the loop, so it is iterated as a fixed list.
				List<LiveWorkflowModel> lst = new ArrayList<>(this.getPaneList().getSelectionModel().getSelectedItems());
				for (LiveWorkflowModel item: lst)
					fAnyStopped = fAnyStopped || item.getRunningState() == StationRunningState.STOPPED;
				
				return !fAnyStopped; 
				}, 
				this.getPaneList().getSelectionModel().selectedItemProperty(),
				latestChangeTimeProperty()));
			}
		return mbtnStartWorkflow;
		}
	
	protected Button getButtonStopWorkflow()
		{
		if (mbtnStopWorkflow == null)
			{
			mbtnStopWorkflow = new Button(TextUtil.get("stopWorkflow"));
			mbtnStopWorkflow.setOnAction((evt) -> setSelectedWorkflowsRunning(false));
			// Enabled when at least one selected workflow is RUNNING; it recomputes on the same
			// triggers as the start button.
			mbtnStopWorkflow.disableProperty().bind(Bindings.createBooleanBinding(() -> 
				{ 
				boolean fAnyRunning = false;
				List<LiveWorkflowModel> lst = new ArrayList<>(this.getPaneList().getSelectionModel().getSelectedItems());
				for (LiveWorkflowModel item: lst)
					fAnyRunning = fAnyRunning || item.getRunningState() == StationRunningState.RUNNING;
				
				lst = null;
				
				return !fAnyRunning; 
				}, 
				this.getPaneList().getSelectionModel().selectedItemProperty(),
				latestChangeTimeProperty()));
			}
		return mbtnStopWorkflow;
		}
	
	private AutoActivateActionComboBox getComboAutoActivateAction()
		{
		if (this.mcmbAutoActivateAction == null)
			{
			mcmbAutoActivateAction = new AutoActivateActionComboBox();
			mcmbAutoActivateAction.getItems().add(new AutoActivateActionData(TextUtil.get("ignoreAutoActivateOnAll"), AutoActivateAction.IGNORE));
			mcmbAutoActivateAction.getItems().add(new AutoActivateActionData(TextUtil.get("setAutoActivateOnAll"), AutoActivateAction.SET));
			mcmbAutoActivateAction.getItems().add(new AutoActivateActionData(TextUtil.get("setAutoActivateAndStartOnAll"), AutoActivateAction.SET_AND_START));
			
			// Applies the chosen action to every listed workflow whose setup prefers auto
			// activation, clearing that preference in every case; setups without a model are
			// skipped.
			mcmbAutoActivateAction.valueProperty().addListener((o, oldV, newV) ->
				{
				if (newV != null)
					{
					switch(newV.getAction())
						{
						case IGNORE:								
							// IGNORE turns auto activation off and saves each changed setup.
							List<WorkflowSetupModel> lst = new ArrayList<>();
							for (LiveWorkflowModel mod: this.getItems())
								{
								if (mod.getWorkflowSetupModel() != null && mod.getWorkflowSetupModel().isPreferredAutoActivate())
									{
									mod.getWorkflowSetupModel().setAutoActivate(false);
									mod.getWorkflowSetupModel().setPreferredAutoActivate(false);
									lst.add(mod.getWorkflowSetupModel());
									}
								}
							
							for (WorkflowSetupModel mod: lst)
								CorbitClientUtil.saveWorkflowToBackend(mod, 100);
							
							break;
							
						case SET:
							
							// SET turns auto activation on and saves each changed setup without
							// starting it.
							List<WorkflowSetupModel> lstActivated = new ArrayList<>();
							for (LiveWorkflowModel mod: this.getItems())
								{
								if (mod.getWorkflowSetupModel() != null && mod.getWorkflowSetupModel().isPreferredAutoActivate())
									{
									mod.getWorkflowSetupModel().setAutoActivate(true);
									mod.getWorkflowSetupModel().setPreferredAutoActivate(false);
									lstActivated.add(mod.getWorkflowSetupModel());
									}
								}
							
							for (WorkflowSetupModel mod: lstActivated)
								CorbitClientUtil.saveWorkflowToBackend(mod, 100);
							
							break;
							
						case SET_AND_START:
							
							// SET_AND_START turns auto activation on, asks the server to start
							// each workflow and then saves its setup.
							List<LiveWorkflowModel> lstStarted = new ArrayList<>();
							for (LiveWorkflowModel mod: this.getItems())
								{
								if (mod.getWorkflowSetupModel() != null && mod.getWorkflowSetupModel().isPreferredAutoActivate())
									{
									mod.getWorkflowSetupModel().setAutoActivate(true);
									mod.getWorkflowSetupModel().setPreferredAutoActivate(false);
									lstStarted.add(mod);
									}
								}
							
							for (LiveWorkflowModel mod: lstStarted)
								{
								ServerBridge.getCommonInstance().doSetWorkflowRunning(mod.getVCID(), true);
								CorbitClientUtil.saveWorkflowToBackend(mod.getWorkflowSetupModel(), 100);
								}
							break;
						}
					}
				});
			}
		
		return this.mcmbAutoActivateAction;
		}

	@Override public Node getControllerNode()
		{
		return this.getPaneControl();
		}
	
	public WorkflowActivityDetailPane getPaneActivityDetail()
		{
		if(this.mpnlActivityDetail == null)
			mpnlActivityDetail = new WorkflowActivityDetailPane();
		
		return this.mpnlActivityDetail;
		}
	
	private SplitPane getPaneSplit()
		{
		if(this.mpnlSplit == null)
			mpnlSplit = new SplitPane();
		
		return this.mpnlSplit;
		}	
	
	private Timer getTimerWorkflowSelection()
		{
		if(mtimerWorkflowSelection == null)
			mtimerWorkflowSelection = new Timer();
		
		return mtimerWorkflowSelection;
		}
	
	public ToggleSwitch getToggleDetailActivity()
		{
		if(mtoggleDetailActivity == null)
			{
			mtoggleDetailActivity = new ToggleSwitch();
			mtoggleDetailActivity.setMaxWidth(Double.MAX_VALUE);
			mtoggleDetailActivity.setText(TextUtil.get("showActivityDetails"));
		    mtoggleDetailActivity.selectedProperty().addListener((o, oldV, newV) ->
				{
				// Each change of the toggle starts the expand or collapse animation for the new
				// state.
				doActivityDetailAnimationTransition(newV);
				});			
			}
		return mtoggleDetailActivity;
		}
	
	private HBox getTopPane()
		{
		if(mnodeTop == null)
			{
			// Filter on the left, growing to fill the row, and the detail toggle on the right.
			mnodeTop = new HBox(21);
			mnodeTop.getStyleClass().addAll("top-pane");
			mnodeTop.setMaxWidth(Double.MAX_VALUE);
			mnodeTop.setAlignment(Pos.CENTER_LEFT);
			mnodeTop.getChildren().add(getPaneFilter());
			this.getPaneFilter().setMaxWidth(Double.MAX_VALUE);
			HBox.setHgrow(getPaneFilter(), Priority.ALWAYS);
			
			mnodeTop.getChildren().add(this.getToggleDetailActivity());
			}
		return mnodeTop;
		}	
	
	private List<LiveWorkflowModel> getWorkflowsToAdd()
		{
		if(mlstAdd == null)
			mlstAdd = new ArrayList<LiveWorkflowModel>();
		
		return mlstAdd;
		}
	
	private List<LiveWorkflowModel> getWorkflowsToRemove()
		{
		if(mlstRemove == null)
			mlstRemove = new ArrayList<LiveWorkflowModel>();
		
		return mlstRemove;
		}
	
	@Override protected boolean isEditingInOwnScene()
		{
		return true;
		}
	
	@Override protected VBox notificationNode() 
   {
	   if(mnodeNotification == null)
		   {
		   mnodeNotification = new VBox();
		   mnodeNotification.getStyleClass().add("workflow-notification-box");
		   // Starts hidden; updateLatestChange shows it only when it has children.
		   mnodeNotification.setVisible(false);
		   }
	   return mnodeNotification;
   }

	private HBox notificationNodeAutoActivate()
		{
		if (mnodeNotificationAutoActivate == null)
			{
			mnodeNotificationAutoActivate = new HBox();
			mnodeNotificationAutoActivate.getStyleClass().add("auto-activate-box");
			mnodeNotificationAutoActivate.setAlignment(Pos.CENTER_LEFT);
			// The warning label, the text label and the action combo box are created together, so
			// mlblAutoActivateText exists once this method has run.
			NotificationLabel lblNotification = new NotificationLabel();
			lblNotification.warningProperty().set(true);
			mnodeNotificationAutoActivate.getChildren().add(lblNotification);
			mlblAutoActivateText = new Label();
			mnodeNotificationAutoActivate.getChildren().add(mlblAutoActivateText);
			mnodeNotificationAutoActivate.getChildren().add(this.getComboAutoActivateAction());
			}
		return mnodeNotificationAutoActivate;
		}

	@Override protected void postInit() 
		{
		super.postInit();
		
		if (this.notificationNode() != null)
			{
			// The top region is rebound to a binding that builds a new VBox holding the top pane
			// and, when it is visible, the notification box, each time that visibility changes.
			this.topProperty().unbind();
			this.topProperty().bind(Bindings.createObjectBinding(() -> 
				{
				VBox vb = new VBox(8, this.getTopPane());
				
				if (this.notificationNode().isVisible())
					vb.getChildren().add(this.notificationNode());
					
				return vb;
				}, 
				notificationNode().visibleProperty()));
			}
		}
	
	private void setSelectedWorkflowsRunning(boolean fRun)
		{
		// Sends one running request per selected workflow to the server, keyed by its VCID.
		for (LiveWorkflowModel item: this.getPaneList().getSelectionModel().getSelectedItems())
			ServerBridge.getCommonInstance().doSetWorkflowRunning(item.getVCID(), fRun);
		}
	
	@Override protected void stageCreated(Stage stage, ASetupPane<?> pnlSetup)
		{
		stage.titleProperty().unbind();
		// The stage title tracks the setup pane's window title, prefixed by the localized word for
		// workflow.
		stage.titleProperty().bind(Bindings.createStringBinding(()->
			{
			return TextUtil.get("workflow") + " - " + pnlSetup.windowTitleProperty().get() ;
			}, pnlSetup.windowTitleProperty()));
		}

	@Override public void updateLatestChange()
		{
		super.updateLatestChange();
		
		// The auto-activate box is removed first and added back only if still needed, so it is
		// never in the notification box twice.
		this.notificationNode().getChildren().remove(this.notificationNodeAutoActivate());
		
		int iCount = 0;
		String strName = "";
		
		for (LiveWorkflowModel mod: this.getItems())
			{
			// A live workflow may arrive by broadcast before its setup does.
			if(mod.getWorkflowSetupModel() != null && mod.getWorkflowSetupModel().isPreferredAutoActivate())
				{
				// Only the last matching name is kept; it is used only when exactly one workflow
				// matches.
				iCount++;
				strName = mod.getName();
				}
			}
		
		if (iCount > 0)
			{
			this.notificationNode().getChildren().add(0, this.notificationNodeAutoActivate());
			// The message key is built from parts with "(1)" or "(n)": one workflow gets its name
			// in the message, e.g. three workflows get the "(n)" key with "3".
			mlblAutoActivateText.setText(iCount == 1 ? TextUtil.get("tooltip.warning.workflow" + "(" + 1 + ")" + "PreferredAutoActivate", strName) :
																								 TextUtil.get("tooltip.warning.workflow" + "(n)" + "PreferredAutoActivate", iCount + ""));
			Tooltip.install(this.notificationNodeAutoActivate(), new Tooltip(mlblAutoActivateText.getText()));
			}
		
		// Visibility follows the children, which triggers the top binding set up in postInit to
		// rebuild the top region.
		this.notificationNode().setVisible(!this.notificationNode().getChildren().isEmpty());
		}
	
	/**
	 * Applies the pending selection changes to the detail pane, then empties both lists.
	 */
	private void updateWorkflowSelection()
		{
		synchronized (getWorkflowsToAdd())
			{
			for (LiveWorkflowModel mod: getWorkflowsToRemove())
				{
				// A workflow both selected and deselected in the same window cancels out, e.g.
				// adding A then removing A within 200 ms leaves the detail pane untouched.
				if (getWorkflowsToAdd().contains(mod))
					getWorkflowsToAdd().remove(mod);
				else
					getPaneActivityDetail().removeWorkflow(mod);
				}
			
			// Workflows still listed after the removals are added to the detail pane.
			for (LiveWorkflowModel mod: getWorkflowsToAdd())
				getPaneActivityDetail().addWorkflow(mod);
			
			this.getWorkflowsToRemove().clear();
			this.getWorkflowsToAdd().clear();
			}
		}
	}
