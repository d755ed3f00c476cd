/*
 * Shows a pane where the user resolves an ID clash between one imported workflow component and
 * existing local components, then rewrites that component's IDs to match the choice. Callers
 * register conflicting local models with addVIIDConflictModel or addVCIDConflictModel, which
 * refresh the labels, and later call applyResolution. The toggle group listener keeps mresolution
 * in step with the radio buttons, and applyResolution reads it to pick new IDs. changeLinks then
 * carries the old-to-new ID change into the workflow map's ID entries and layout XML, and into the
 * links of every map it collects.
 */
package se.obmevo.corbit.client;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.event.ActionEvent;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import se.obmevo.corbit.common.AWComponentModel;
import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.corbit.common.WorkflowComponentCategoryType;
import se.obmevo.corbit.common.WorkflowComponentIDModel;
import se.obmevo.corbit.common.WorkflowMapLinkModel;
import se.obmevo.corbit.common.WorkflowMapModel;
import se.obmevo.corbit.common.WorkflowSetupModel;
import se.obmevo.corbit.common.util.CorbitWorkflowComponentUtil;
import se.obmevo.core.AVersionModel;
import se.obmevo.fx.ASetupPane;
import se.obmevo.fx.StageUtil;
import se.obmevo.util.TextUtil;

public class ImportConflictResolutionPane extends StackPane
{
	/**
	 * Indicates what resolution the user has manually picked for this component.
	 */
	public enum ConflictResolution
	{
		/** Resolution using the item imported into the system. */
		IMPORT_OVERRIDE,
		/** Resolution requiring the creation of a new ID for the imported item. */
		CREATE_NEW,
		/** Resolution using the current server component item. */
		LOCAL_OVERRIDE
	}

	/**
	 * Set only by the toggle group listener; it starts as CREATE_NEW because that radio button is
	 * selected while the pane is being built.
	 */
	private ConflictResolution mresolution;
	private WorkflowSetupModel mmodWorkflow;
	private IWComponentModel mmodImport;
	/**
	 * Lazily created by getVIIDConflicts and getVCIDConflicts; the first entry of each list is the
	 * one shown in the info text and opened by the show-local button.
	 */
	private List<IWComponentModel> mlstVIID;
	private List<IWComponentModel> mlstVCID;
	/**
	 * Components searched by changeLinks for further workflow maps whose links must follow the
	 * renamed IDs.
	 */
	private List<AWComponentModel> mlstWC;
	private Label mlblImportComponentCategory;
	private Label mlblImportComponentType;
	private Label mlblImportComponentName;
	private Label mlblInfo;
	private VBox mpnlResolutionSelection;
	private ToggleGroup mgroup;
	private RadioButton mrbtnResolutionCreateNew;
	private RadioButton mrbtnResolutionCurrentOverride;
	private RadioButton mrbtnResolutionImportOverride;
	private Button mbtnShowImportItem;
	private Button mbtnShowLocalItem;

	public ImportConflictResolutionPane(WorkflowSetupModel modWorkflow, IWComponentModel modImport, List<AWComponentModel> lstWC)
	{
		mmodImport=modImport;
		mmodWorkflow=modWorkflow;
		// The constructor copies the list, so later changes to the caller's list are not seen by
		// changeLinks.
		mlstWC=new ArrayList<AWComponentModel>(lstWC);
		
		VBox pnlContent=new VBox();
		pnlContent.getStyleClass().add("input");
		
		HBox pnlIC=new HBox();
		pnlIC.getChildren().addAll(getLabelImportComponentCategory(),getLabelImportComponentName(),getLabelImportComponentType());
		
		HBox pnlShow=new HBox();
		pnlShow.setSpacing(13);
		pnlShow.setPadding(new Insets(13,13,13,13));
		pnlShow.setAlignment(Pos.BASELINE_LEFT);
		pnlShow.getChildren().addAll(getButtonShowImportItem(),getButtonShowLocalItem());
		
		// The labels stay empty until the first conflict model is added, because only
		// updateContent fills them.
		pnlContent.getChildren().addAll(pnlIC,pnlShow,getLabelInfo(),getPaneResolutionSelection());
		
		getChildren().add(pnlContent);
	}

	public void addVCIDConflictModel(IWComponentModel mod)
	{
		getVCIDConflicts().add(mod);
		updateContent();
	}
	
	public void addVIIDConflictModel(IWComponentModel mod)
	{
		getVIIDConflicts().add(mod);
		updateContent();
	}

	/**
	 * The import model must be an AWComponentModel, because the old IDs are stored in its temp
	 * properties before any ID is replaced. Only the IDs passed as non-null new values are
	 * rewritten by changeLinks. For example, IMPORT_OVERRIDE leaves strNewVCID null, so the VCID
	 * is kept everywhere. Does nothing if no resolution has been chosen.
	 */
	public void applyResolution()
	{
		String strNewVIID=null;
		String strNewVCID=null;
		String strOldVIID=getImportModel().getVIID();
		String strOldVCID=getImportModel().getVCID();
		
		((AWComponentModel)getImportModel()).getTempProperties().put("oldVIID",strOldVIID);
		((AWComponentModel)getImportModel()).getTempProperties().put("oldVCID",strOldVCID);

		switch(getResolution())
		{
			case IMPORT_OVERRIDE: // make new VIID only
				getImportModel().setVIID(UUID.randomUUID().toString());
				strNewVIID=getImportModel().getVIID();
				changeLinks(getWorkflowModel().getWorkflowMap(),strOldVIID,strNewVIID,strOldVCID,strNewVCID);
				break;
			case CREATE_NEW: // make both VCID and VIID
				getImportModel().setVIID(UUID.randomUUID().toString());
				getImportModel().setVCID(UUID.randomUUID().toString());
				strNewVIID=getImportModel().getVIID();
				strNewVCID=getImportModel().getVCID();
				changeLinks(getWorkflowModel().getWorkflowMap(),strOldVIID,strNewVIID,strOldVCID,strNewVCID);
				break;
			case LOCAL_OVERRIDE: // take the local properties and make new VIID
				// Looks up the local component by the imported item's old VCID, copies its
				// properties onto the import model, and then gives it a fresh VIID.
				IWComponentModel modLocal=CorbitWorkflowComponentUtil.getWorkflowComponentUtil().getModelWithVCID(strOldVCID);
				getImportModel().setModelProperties(modLocal.getModelProperties(),true,true);
				getImportModel().setVIID(UUID.randomUUID().toString());
				strNewVIID=getImportModel().getVIID();
				changeLinks(getWorkflowModel().getWorkflowMap(),strOldVIID,strNewVIID,strOldVCID,strNewVCID);
				break;
		}
	}

	/**
	 * A null new ID skips that kind of ID. The ID entries and layout XML are changed only in the
	 * given map, while link endpoints are changed in that map and in each WorkflowMapHolderClient
	 * map found in mlstWC.
	 */
	private void changeLinks(	WorkflowMapModel map,
														String strOldVIID,
														String strNewVIID,
														String strOldVCID,
														String strNewVCID)
	{
		List<WorkflowMapLinkModel> lstLink=new ArrayList<WorkflowMapLinkModel>();
		List<WorkflowMapModel> lstMap=new ArrayList<WorkflowMapModel>();
		
		lstMap.add(map);
		
		for(WorkflowComponentIDModel wcid:map.getWorkflowItemIDs())
		{
			if(strNewVIID!=null&&wcid.getVIID()!=null&&wcid.getVIID().equals(strOldVIID))
			{
				wcid.setVIID(strNewVIID);
			}
			if(strNewVCID!=null&&wcid.getVCID()!=null&&wcid.getVCID().equals(strOldVCID))
			{
				wcid.setVCID(strNewVCID);
			}
		}
		
		String strXML=map.getWorkflowMapLayoutXML();
		
		if(strNewVCID!=null)
		{
			// replaceAll treats the old ID as a regular expression and replaces every occurrence
			// in the layout text.
			strXML=strXML.replaceAll(strOldVCID,strNewVCID);
		}
		if(strNewVIID!=null)
		{
			strXML=strXML.replaceAll(strOldVIID,strNewVIID);
		}
		map.setWorkflowLayoutXML(strXML);
		strXML=map.getWorkflowMapLayoutXML();
		
		// other links and maps
		for(WorkflowMapLinkModel link:map.getWorkflowLinks())
		{
			lstLink.add(link);
		}
		for(IWComponentModel cmp:mlstWC)
		{
			if(cmp instanceof WorkflowMapHolderClient)
			{
				lstMap.add(((WorkflowMapHolderClient)cmp).getWorkflowMap());
				for(WorkflowMapLinkModel link:((WorkflowMapHolderClient)cmp).getWorkflowMap().getWorkflowLinks())
				{
					lstLink.add(link);
				}
			}
		}
		
		for(WorkflowMapLinkModel link:lstLink)
		{
			if(strOldVIID!=null&&strNewVIID!=null)
			{
				if(strOldVIID.equals(link.getSourceComponentVIID()))
				{
					link.setSourceComponentVIID(strNewVIID);
				}
				if(strOldVIID.equals(link.getDestinationComponentVIID()))
				{
					link.setDestinationComponentVIID(strNewVIID);
				}
			}
		}
		// Every collected map is told that its link and ID lists changed.
		for(WorkflowMapModel mapT:lstMap)
		{
			mapT.forceListUpdate("workflowComponentLinkList");
			mapT.forceListUpdate("workflowComponentIDList");
		}
	}

	private Button getButtonShowImportItem()
	{
		if(mbtnShowImportItem==null)
		{
			mbtnShowImportItem=new Button(TextUtil.get("showImportItem"));
			mbtnShowImportItem.addEventHandler(ActionEvent.ACTION,
					event->
					{
						// opens up an edit window for the imported item
						try
						{
							// The edit window gets the result of createCopy rather than the import
							// model itself, and the setup pane is looked up for that copy.
							IWComponentModel modT=getImportModel().createCopy();
							ASetupPane<AWComponentModel> pnlSetup=(ASetupPane<AWComponentModel>) (ASetupPane<?>) CorbitClientUtil.getWComponentManager().getSetupPaneForModel(modT);

							pnlSetup.setDataModel((AWComponentModel) modT);
							
							// find(or create if not found) stage for this model edit window
							Stage stage=StageUtil.getStage("import-"+modT.getUID(),false,null);
							if(stage==null)
							{
								stage=StageUtil.getStage("import-"+modT.getUID(),true,CorbitClientUtil.createEditSceneForImport("import-"+modT.getUID(),pnlSetup));
								if(stage!=null)
								{
									stage.setTitle(TextUtil.get("import")+" - "+pnlSetup.windowTitleProperty().get());
								}
							}
							if(stage!=null)
							{
								stage.show();
								stage.toFront();
							}
						}
						catch(	IllegalAccessException|
										InvocationTargetException|
										IllegalArgumentException|
										NoSuchMethodException|
										InstantiationException|
										SecurityException|
										IOException e)
						{
							e.printStackTrace();
						}
					});
		}
		return mbtnShowImportItem;
	}

	private Button getButtonShowLocalItem()
	{
		if(mbtnShowLocalItem==null)
		{
			mbtnShowLocalItem=new Button(TextUtil.get("showLocalItem"));
			mbtnShowLocalItem.addEventHandler(ActionEvent.ACTION,
					event->
					{
						// VIID conflicts take precedence; otherwise the first VCID conflict is
						// shown, and with no conflicts the button does nothing.
						if(!getVIIDConflicts().isEmpty())
						{
							CorbitClientUtil.showItemInUX((AVersionModel)getVIIDConflicts().get(0),true);
						}
						else if(!getVCIDConflicts().isEmpty())
						{
							CorbitClientUtil.showItemInUX((AVersionModel)getVCIDConflicts().get(0),true);
						}
					});
		}
		return mbtnShowLocalItem;
	}

	private Label getLabelImportComponentCategory()
	{
		if(mlblImportComponentCategory==null)
		{
			mlblImportComponentCategory=new Label();
			mlblImportComponentCategory.getStyleClass().addAll("accent-text","padding-right-8");
		}
		return mlblImportComponentCategory;
	}

	private Label getLabelImportComponentName()
	{
		if(mlblImportComponentName==null)
		{
			mlblImportComponentName=new Label();
			mlblImportComponentName.getStyleClass().addAll("bold-text","padding-right-8");
		}
		return mlblImportComponentName;
	}

	private Label getLabelImportComponentType()
	{
		if(mlblImportComponentType==null)
		{
			mlblImportComponentType=new Label();
			mlblImportComponentType.getStyleClass().addAll("gray-text","padding-right-8");
		}
		return mlblImportComponentType;
	}

	private Label getLabelInfo()
	{
		if(mlblInfo==null)
		{
			mlblInfo=new Label();
		}
		return mlblInfo;
	}

	public IWComponentModel getImportModel()
	{
		return mmodImport;
	}

	private VBox getPaneResolutionSelection()
	{
		if(mpnlResolutionSelection==null)
		{
			mpnlResolutionSelection=new VBox();
			
			// empty row above the radio buttons
			HBox pnlShow=new HBox(8);
			
			mpnlResolutionSelection.getChildren().addAll(pnlShow,
																									 getRadioResolutionCreateNew(),
																									 getRadioResolutionCurrentOverride(),
																									 getRadioResolutionImportOverride());
			
			// make sure that the radio buttons have a margin that is shifted towards the right
			// to indicate that it belongs to above element.
			int iIndex=0;
			// The first child is the empty spacer row, with 8 above and 13 below. Each radio
			// button gets a 21 left indent with 2 above and below.
			for(Node node:mpnlResolutionSelection.getChildren())
			{
				if(iIndex==0)
				{
					VBox.setMargin(node,new Insets(8,0,13,0));
				}
				else
				{
					VBox.setMargin(node,new Insets(2,0,2,21));
				}
				iIndex++;
			}
		}
		return mpnlResolutionSelection;
	}

	private RadioButton getRadioResolutionCreateNew()
	{
		if(mrbtnResolutionCreateNew==null)
		{
			mrbtnResolutionCreateNew=new RadioButton(TextUtil.get("importConflictResolutionCreateNew"));
			GridPane.setFillWidth(mrbtnResolutionCreateNew,false);
			GridPane.setHalignment(mrbtnResolutionCreateNew,HPos.LEFT);

			getResolutionToggleGroup().getToggles().add(mrbtnResolutionCreateNew);
			
			// Selecting this button fires the toggle group listener. The listener calls the other
			// two radio getters, which creates and registers them at this point, and it sets
			// mresolution to CREATE_NEW.
			mrbtnResolutionCreateNew.setSelected(true);
		}
		return mrbtnResolutionCreateNew;
	}

	private RadioButton getRadioResolutionCurrentOverride()
	{
		if(mrbtnResolutionCurrentOverride==null)
		{
			mrbtnResolutionCurrentOverride=new RadioButton(TextUtil.get("importConflictResolutionUseCurrentServerComponent"));
			GridPane.setFillWidth(mrbtnResolutionCurrentOverride,false);
			GridPane.setHalignment(mrbtnResolutionCurrentOverride,HPos.LEFT);

			getResolutionToggleGroup().getToggles().add(mrbtnResolutionCurrentOverride);
		}
		return mrbtnResolutionCurrentOverride;
	}

	private RadioButton getRadioResolutionImportOverride()
	{
		if(mrbtnResolutionImportOverride==null)
		{
			mrbtnResolutionImportOverride=new RadioButton(TextUtil.get("importConflictResolutionUseImportedComponent"));
			GridPane.setFillWidth(mrbtnResolutionImportOverride,false);
			GridPane.setHalignment(mrbtnResolutionImportOverride,HPos.LEFT);

			getResolutionToggleGroup().getToggles().add(mrbtnResolutionImportOverride);
		}
		return mrbtnResolutionImportOverride;
	}

	public ConflictResolution getResolution()
	{
		return mresolution;
	}

	private ToggleGroup getResolutionToggleGroup()
	{
		if(mgroup==null)
		{
			mgroup=new ToggleGroup();
			// The chosen resolution is derived from which button is selected: import override,
			// then current override, and CREATE_NEW when neither of those is selected.
			mgroup.selectedToggleProperty().addListener(observable->
			mresolution=getRadioResolutionImportOverride().isSelected()
				?ConflictResolution.IMPORT_OVERRIDE
				:
				getRadioResolutionCurrentOverride().isSelected()
				?ConflictResolution.LOCAL_OVERRIDE
				:ConflictResolution.CREATE_NEW);
		}
		return mgroup;
	}

	private List<IWComponentModel> getVCIDConflicts()
	{
		if(mlstVCID==null)
		{
			mlstVCID=new ArrayList<IWComponentModel>();
		}
		return mlstVCID;
	}

	private List<IWComponentModel> getVIIDConflicts()
	{
		if(mlstVIID==null)
		{
			mlstVIID=new ArrayList<IWComponentModel>();
		}
		return mlstVIID;
	}

	private WorkflowSetupModel getWorkflowModel()
	{
		return mmodWorkflow;
	}

	/**
	 * Refills the header labels from the import model each time and picks the info text. A VIID
	 * conflict shows the name of the first such local item. Otherwise a VCID conflict passes four
	 * arguments to the text: the conflict count, the imported version, the first conflict's
	 * version and its name.
	 */
	private void updateContent()
	{
		// display the details about the imported component
		String strCategory="";

		if(getImportModel() instanceof IWComponentModel)
		{
			switch(getImportModel().getCategory())
			{
				case ACTION:
					strCategory=TextUtil.get("action");
					break;
				case FILTER:
					strCategory=TextUtil.get("filter");
					break;
				case SOURCE:
					strCategory=TextUtil.get("source");
					break;
				// A category not listed here leaves the category label empty.
				default:
					break;
			}
			getLabelImportComponentCategory().setText(strCategory);
			getLabelImportComponentType().setText("("+getImportModel().getClientTypeName()+")");
			getLabelImportComponentName().setText(getImportModel().getName());
		}
		
		if(!getVIIDConflicts().isEmpty())
		{
			// if a VIID conflict show the name of the local item
			getLabelInfo().setText(TextUtil.get("importConflictInfoVIID",new String[]{getVIIDConflicts().get(0).getName()}));
		}
		else if(!getVCIDConflicts().isEmpty())
		{
			// it is then a VCID conflict
			getLabelInfo().setText(TextUtil.get("importConflictInfoVCID",
				new String[]{""+getVCIDConflicts().size(),
				""+getImportModel().getVersion(),
				""+getVCIDConflicts().get(0).getVersion(),
				getVCIDConflicts().get(0).getName()}));
		}
	}
}
