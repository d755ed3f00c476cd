/*
 * Step-by-step dialog pane that shows one ImportConflictResolutionPane per conflicting imported
 * component and then a finish label. The constructor builds the panes from two maps: mapVIID keys
 * first, then mapVCID keys, which are merged into an existing pane for the same key or given a new
 * pane. The current-step property drives both the "n / total" label and which pane is centred.
 * Callers move through the steps with stepNext and stepPrevious. saveToBackend applies every
 * pane's resolution.
 */
package se.obmevo.corbit.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.beans.binding.Bindings;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

import se.obmevo.corbit.common.AWComponentModel;
import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.corbit.common.WorkflowSetupModel;
import se.obmevo.fx.ASetupPane;
import se.obmevo.util.TextUtil;

public class ImportConflictPane extends ASetupPane<WorkflowSetupModel>
{
  // data
  private WorkflowSetupModel						mmodWorkflow;

  // visual
  private IntegerProperty							mpropTotalSteps;
  private IntegerProperty							mpropCurrentStep;
  private Label										mlblInfo;
  private Label										mlblStep;
  private Label										mlblFinish;
  private BorderPane								mpnlCurrent;


  /**
   * Panes in step order: index i is shown at step i, and the finish label at step size().
   */
  private List<ImportConflictResolutionPane>		mlstConflictPane;


  /**
   * Constructor.
   * 
   * @param modWorkflow
   */
  public ImportConflictPane(WorkflowSetupModel modWorkflow,
	                         List<AWComponentModel> lstWC,
	                         Map<IWComponentModel, List<IWComponentModel>>	mapVIID,
	                         Map<IWComponentModel, List<IWComponentModel>> mapVCID)
  {
	super();
	
	getStyleClass().addAll("import-conflict-pane");
	
	mmodWorkflow = modWorkflow;
	
	// add conflicts to conflict panel list
	ImportConflictResolutionPane pnl = null;
	
	// first, the import ids
	if (mapVIID != null)
	{
	  for (IWComponentModel mod : mapVIID.keySet())
	  {
		// Each mapVIID key gets one pane, holding every model in its list as an import-id
		// conflict.
		pnl = new ImportConflictResolutionPane(getWorkflowModel(), mod, lstWC);
		
		for (IWComponentModel modT : mapVIID.get(mod))
		{
		  pnl.addVIIDConflictModel(modT);
		}
		
		getPaneConflicts().add(pnl);
	  }
	}

	// then, the component ids
	if (mapVCID != null)
	{
	  for (IWComponentModel mod : mapVCID.keySet())
	  {
		// A key found in both maps reuses the pane from the first loop, so one import model yields
		// one step showing both conflict kinds; keys A in both and B only in mapVCID give two
		// panes.
		if (mapVIID != null && mapVIID.containsKey(mod))
		{
		  // already has a resolution pane
		  for (ImportConflictResolutionPane pnlT : getPaneConflicts())
		  {
			if (pnlT.getImportModel().equals(mod))
			{
			  for (IWComponentModel modT : mapVCID.get(mod))
			  {
				pnlT.addVCIDConflictModel(modT);
			  }
			  
			  break;
			}
		  }
		}
		else
		{
		  pnl = new ImportConflictResolutionPane(getWorkflowModel(), mod, lstWC);
		  
		  for (IWComponentModel modT : mapVCID.get(mod))
		  {
			pnl.addVCIDConflictModel(modT);
		  }
		  
		  getPaneConflicts().add(pnl);
		}
	  }
	}

	// setup dialog steps
	totalStepsProperty().set(getPaneConflicts().size());
	// The total equals the pane count. With two panes, steps 0 and 1 show panes and step 2 shows
	// the finish label; with no conflicts, step 0 is already the finish.
	currentStepProperty().set(0);
	
	VBox pnlContent = new VBox();
	pnlContent.getStyleClass().add("input");
	pnlContent.getChildren().addAll(	getLabelInfo());
	pnlContent.getChildren().addAll(	getPaneCurrent());
	
	// The step counter sits in the dialog's bottom area, while the info label and current pane
	// stack in the content box.
	dialogBottomProperty().set(getLabelStep());
	getChildren().add(pnlContent);
  }


  /**
   * Apply the resolutions of all conflict panes.
   */
  public void applyResolutions()
  {
	for (ImportConflictResolutionPane pnl : getPaneConflicts())
	{
	  pnl.applyResolution();
	}
  }


  protected void clearImpl()
  {
	// nothing to clear
  }


  public IntegerProperty currentStepProperty()
  {
	if (mpropCurrentStep == null)
	{
	  mpropCurrentStep = new SimpleIntegerProperty(this, "current step", 0);
	}
	return mpropCurrentStep;
  }


  @Override
  protected void dataModelChanged(WorkflowSetupModel mod)
  {
	// nothing to bind
  }


  public int getCurrentStep()
  {
	return currentStepProperty().get();
  }


  private Label getLabelFinish()
  {
	if (mlblFinish == null)
	{
	  mlblFinish = new Label(TextUtil.get("importConflictFinish"));
	}
	return mlblFinish;
  }


  private Label getLabelInfo()
  {
	if (mlblInfo == null)
	{
	  mlblInfo = new Label(TextUtil.get("importConflictInfo"));
	  mlblInfo.getStyleClass().addAll("padding-bottom-21");
	}
	return mlblInfo;
  }


  /**
   * The dialog step lable.
   * 
   * @return
   */
  private Label getLabelStep()
  {
	if (mlblStep == null)
	{
	  mlblStep = new Label();
	  
	  mlblStep.textProperty().bind(Bindings.createStringBinding(() ->
	  {
		// The counter is one-based: step 0 of 3 reads "1 / 3", and the finish step reads empty.
		// Only currentStep is a dependency, so changing the total alone does not refresh the text.
		return (getCurrentStep() == getTotalSteps()) ? "" : (getCurrentStep() + 1) + " / " + getTotalSteps();
	  }, currentStepProperty()));
	}
	
	return mlblStep;
  }


  /**
   * List of conflict panes.
   * 
   * @return
   */
  private List<ImportConflictResolutionPane> getPaneConflicts()
  {
	if (mlstConflictPane == null)
	{
	  mlstConflictPane = new ArrayList<>();
	}
	
	return mlstConflictPane;
  }


  /**
   * The pane displayed when currently moving through the stepper.
   * 
   * @return
   */
  private BorderPane getPaneCurrent()
  {
	if (mpnlCurrent == null)
	{
	  mpnlCurrent = new BorderPane();
	  mpnlCurrent.getStyleClass().addAll("padding-top-bottom-8");
	  
	  // Re-evaluated whenever currentStep changes. A step below 0 or above the total makes get()
	  // throw, so callers must keep the step within 0..total.
	  mpnlCurrent.centerProperty().bind(Bindings.createObjectBinding(() ->
	  {
		if (getCurrentStep() == getTotalSteps())
		{
		  return getLabelFinish();
		}
		else
		{
		  return getPaneConflicts().get(getCurrentStep());
		}
	  }, currentStepProperty()));
	}
	return mpnlCurrent;
  }


  public int getTotalSteps()
  {
	return totalStepsProperty().get();
  }


  private WorkflowSetupModel getWorkflowModel()
  {
  	return mmodWorkflow;
  }


  @Override
  public void saveToBackend(WorkflowSetupModel mod)
  {
	// The passed model is not used; saving means applying each pane's resolution in list order.
	applyResolutions();
  }


  public void stepNext()
  {
	// Neither stepping method checks bounds; callers must stop at getTotalSteps() and at 0, or the
	// centre binding indexes outside the pane list.
	currentStepProperty().set(getCurrentStep() + 1);
  }


  public void stepPrevious()
  {
	currentStepProperty().set(getCurrentStep() - 1);
  }


  public IntegerProperty totalStepsProperty()
  {
	if (mpropTotalSteps == null)
	{
	  mpropTotalSteps = new SimpleIntegerProperty(this, "total steps", 0);
	}
	return mpropTotalSteps;
  }


  @Override
  protected void updateToDataModel(WorkflowSetupModel mod)
  {
  	// nothing to update
  }
}
