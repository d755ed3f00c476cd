package se.obmevo.corbit.client.workflow;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.layout.Region;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;

import se.obmevo.corbit.client.AppMenuRoot;
import se.obmevo.corbit.client.AppScene;
import se.obmevo.corbit.client.CorbitClient;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.TransferUtil;
import se.obmevo.corbit.client.layout.component.CorbitLayoutGrid;
import se.obmevo.corbit.common.AWComponentModel;
import se.obmevo.corbit.common.WorkflowMapModel;
import se.obmevo.corbit.common.WorkflowSetupModel;
import se.obmevo.core.layout.ILayoutComponent;
import se.obmevo.core.layout.ILayoutComponentModel;
import se.obmevo.core.layout.ILayoutContainerModel;
import se.obmevo.fx.DialogButtonBox;
import se.obmevo.fx.LBorderPane;
import se.obmevo.fx.StageUtil;
import se.obmevo.fx.layout.component.ALayoutContainer;
import se.obmevo.fx.util.AlertUtil;
import se.obmevo.util.StringUtil;
import se.obmevo.util.TextUtil;

/**
 * Applies the contents of a corbit workflow export to the configured CORBIT
 * workflow through the pages of the import wizard.
 *
 */
public class WorkflowImportDialog extends Stage {

	private String mstrFileName;
	private WorkflowSetupModel mmodWorkflow;
	private transient List<AWComponentModel> mlstImportComponent;
	private boolean mfPreview;

	private int miPageCount;
	private IntegerProperty mpropCurrentPage;

	private Set<ILayoutComponent<? extends ILayoutComponentModel>> mlstTransferInputFromWizard;
	private transient List<Element> mlstPageLayout;
	private Button mbtnBack;
	private Button mbtnCancel;
	private Button mbtnContinue;
	private LBorderPane mpnlContent;
	private CorbitLayoutGrid mpnlRoot;
	private DialogButtonBox mpnlButton;


	/**
	 * Creates a new import dialog.
	 * 
	 * @param strFileName
	 *          the filename of the import file
	 * @param mod
	 *          the configured workflow
	 * @param lstWC
	 *          a list of available component within the transfer layout
	 * @param elRoot
	 *          the root element representing the transfer layout
	 * @param fPreview
	 *          whether the import is only previewed without saving the
	 *          changes to the backend
	 */
	public WorkflowImportDialog(String strFileName, WorkflowSetupModel mod, List<AWComponentModel> lstWC, Element elRoot, boolean fPreview) {
		// The export file is parsed before the stage content is built, so the page count and page
		// layouts are available to showPage.
		super();
		mstrFileName = strFileName;
		mmodWorkflow = mod;
		mfPreview = fPreview;
		mlstImportComponent = new ArrayList<>(lstWC);

		initiateDialogPropertiesFromImport(elRoot);
		StageUtil.initStage(this, new AppScene(new AppMenuRoot(CorbitClientUtil.createMenuBarImportWorkflow(), getContent(), false, false), false));
		initOwner(StageUtil.getPrimaryStage());
		// The title shows a one-based counter only for multi-page imports. For example, the second
		// of three pages gives " [2/3]".
		titleProperty().bind(Bindings.createStringBinding(() -> {
			return new StringBuilder(String.valueOf(TextUtil.get("importWorkflow")))
					.append(getPageCount() > 1 ? new StringBuilder(" [").append(currentPageProperty().get() + 1).append("/").append(getPageCount()).append("]").toString() : "")
					.toString();
		} ,currentPageProperty()));
		// The page property starts at -1, so setting it to 0 fires the change listener and the
		// first page is shown.
		showPage(0);
	}


	private IntegerProperty currentPageProperty() {
		if (mpropCurrentPage == null) {
			// The initial value -1 guarantees that the first set to a real index is a change and
			// triggers doShowPage.
			mpropCurrentPage = new SimpleIntegerProperty(this, "current page", -1);
			mpropCurrentPage.addListener((observable, oldValue, newValue) -> {
				doShowPage(newValue.intValue());
			});
		}
		return mpropCurrentPage;
	}


	/**
	 * Applies the transfer changes from the configured components of the
	 * import wizard pages to the related workflow and its components and
	 * saves them to the backend.
	 */
	private void doImport() {
		String strVIIDToEdit = null;
		
		if(!isPreview()){ // if not in preview mode apply changes to backend
 			// These are the input nodes from every page shown so far, because the set is never
 			// cleared between pages.
 			for(ILayoutComponent<? extends ILayoutComponentModel>  input : getTransferableInputNodesFromWizard()){
				strVIIDToEdit = input.getLayoutModel().getDataModelVIID();
				if(strVIIDToEdit != null && !strVIIDToEdit.isEmpty()){
					if(getWorkflow().getVIID().equals(strVIIDToEdit)){ // workflow
						getWorkflow().applyTransferChange(input);
					}else{// component
						for(AWComponentModel modT : getImportComponents()){
							// A component matches either by its current VIID or by the VIID it had
							// in the export, kept as the "oldVIID" temp property.
							if(strVIIDToEdit.equals(modT.getTempProperties().get("oldVIID")) || modT.getVIID().equals(strVIIDToEdit)){
								TransferUtil.applyTransferChange(modT, input);
							}
						}
					}
				}
			}
			// Every imported component is saved, whether or not an input changed it, before the
			// workflow itself.
			for(AWComponentModel modT : getImportComponents()){
				CorbitClient.debug("Imported workflow saves individual component '" + modT.getName() + "'");
				CorbitClientUtil.saveWorkflowComponentToBackend(modT);
			}
			CorbitClient.debug("Saves imported workflow '" + getWorkflow().getName() + "'");
			CorbitClientUtil.saveWorkflowToBackend(getWorkflow(), Long.MAX_VALUE);
			CorbitClientUtil.notifySuccessfulImport(getFileName());
		}else{ // show notification
			AlertUtil.notification(TextUtil.get("dialogTitleSuccessfulImport"), TextUtil.get("dialogTitleSuccessfulImport")).showInformation();
		}
	}

	/**
	 * Creates an import, aggregates data into dialog, and shows it immediately.
	 * 
	 * @param strFileName
	 *          the filename of the import file
	 * @param mod
	 *          the configured workflow
	 * @param lstWC
	 *          a list of available component within the transfer layout
	 * @param elRoot
	 *          the root element representing the transfer layout
	 * @param fPreview
	 *          whether the import is only previewed without saving the
	 *          changes to the backend
	 */
	public static void doImport(String strFileName, WorkflowSetupModel mod, List<AWComponentModel> lstWC, Element elRoot, boolean fPreview) {
		WorkflowImportDialog dlgImport = new WorkflowImportDialog(strFileName, mod, lstWC, elRoot, fPreview);
		// The dialog is modeless and is brought to the front after it is shown.
		dlgImport.initModality(Modality.NONE);
		dlgImport.show();
		dlgImport.toFront();
	}


	/*
	 * shows the page with the given index and sets up the back and continue buttons
	 */
	private void doShowPage(int iPageIndex) {
		getButtonBack().setVisible(iPageIndex > 0);
		// The last page turns Continue into Import. The handler is replaced on every page change,
		// so only the current action remains attached.
		getButtonContinue().setText(iPageIndex == getPageCount() - 1 ? TextUtil.get("import") : TextUtil.get("continue"));
		if(iPageIndex == getPageCount() - 1){
			getButtonContinue().setOnAction((evt) -> {
				doImport();
				// Hiding is deferred to a later pulse so the dialog closes after the import and
				// the button event have finished.
				Platform.runLater(() -> {
						hide();
				});
			});
		}else {
			getButtonContinue().setOnAction((evt) -> {
				currentPageProperty().set(currentPageProperty().get() + 1);
			});
		}

		try {
			getPaneRootPage().getLayoutModel().setLayoutXML(getPageLayout().get(iPageIndex));
			// Input nodes are collected each time a page is shown, so going back and forward
			// re-registers them.
			registerWizardInputNodes(getPaneRootPage());
		}
		//handle faulty layout xml 
		catch (Exception e) {
			e.printStackTrace();
			AlertUtil.notification(TextUtil.get("dialogTitleError"), TextUtil.get("dialogTextImportError", new String[]{getWorkflow().getName(), e.getLocalizedMessage()})).showError();
			Platform.runLater(() -> {
				hide();
			});
		}
	}

	/*
	 * get component BACK button
	 */
	protected Button getButtonBack() {
		if (mbtnBack == null) {
			mbtnBack = new Button();
			mbtnBack.setText(TextUtil.get("back"));
			mbtnBack.setOnAction((evt) -> {
				currentPageProperty().set(currentPageProperty().get() - 1);
			});
		}
		return mbtnBack;
	}


	/*
	 * get component CANCEL button
	 */
	protected Button getButtonCancel() {
		if (mbtnCancel == null) {
			mbtnCancel = new Button();
			mbtnCancel.setText(TextUtil.get("cancel"));
			mbtnCancel.setOnAction((evt) -> {
				Platform.runLater(() -> {
					hide();
				});
			});
		}
		return mbtnCancel;
	}


	/*
	 * get component CONTINUE button
	 */
	protected Button getButtonContinue() {
		if (mbtnContinue == null) {
			mbtnContinue = new Button();
		}
		return mbtnContinue;
	}


	/*
	 * get content
	 */
	protected Region getContent() {
		if (mpnlContent == null) {
			mpnlContent = new LBorderPane();
			mpnlContent.setCenter(getPaneRootPage());
			mpnlContent.setBottom(getPaneBottomButton());
		}
		return mpnlContent;
	}


	private String getFileName() {
		return mstrFileName;
	}


	private int getPageCount() {
		return miPageCount;
	}


	private List<Element> getPageLayout() {
		if (mlstPageLayout == null) {
			mlstPageLayout = new ArrayList<>();
		}
		return mlstPageLayout;
	}


	/**
	 * Returns continue, back, and cancel button pane.
	 * 
	 * @return continue, back, and cancel button pane.
	 */
	protected DialogButtonBox getPaneBottomButton() {
		if (mpnlButton == null) {
			mpnlButton = new DialogButtonBox();
			mpnlButton.getChildren().add(getButtonBack());
			mpnlButton.getChildren().add(getButtonContinue());
			DialogButtonBox.setMargin(getButtonContinue(), new Insets(0, 21, 0, 0));
			mpnlButton.getChildren().add(getButtonCancel());
		}
		return mpnlButton;
	}


	private CorbitLayoutGrid getPaneRootPage() {
		if (mpnlRoot == null) {
			try {
				// On failure the grid stays null and the error is only printed. A later getter
				// call retries the creation.
				mpnlRoot = (CorbitLayoutGrid)LayoutComponentType.GRID.getComponent().copyLayoutComponent();
				mpnlRoot.getLayoutModel().setEditState(false);
			}
			catch (InstantiationException | IllegalAccessException
					| XPathExpressionException | IllegalArgumentException
					| IOException | NoSuchMethodException | SecurityException
					| InvocationTargetException e) {
				e.printStackTrace();		
			}
		}
		return mpnlRoot;
	}


	/**
	 * Returns the given list of components appearing in the import process.
	 * 
	 * @return the given list of components appearing in the import process.
	 */
	public List<AWComponentModel> getImportComponents() {
		return mlstImportComponent;
	}


	private Set<ILayoutComponent<? extends ILayoutComponentModel>> getTransferableInputNodesFromWizard() {
		if (mlstTransferInputFromWizard == null) {
			mlstTransferInputFromWizard = new HashSet<>();
		}
		return mlstTransferInputFromWizard;
	}


	private WorkflowSetupModel getWorkflow() {
		return mmodWorkflow;
	}


	/**
	 * Returns workflow map for the set workflow.
	 * 
	 * @return workflow map for the set workflow.
	 */
	private WorkflowMapModel getWorkflowMap() {
		return getWorkflow() == null ? null : getWorkflow().getWorkflowMap();
	}


	private void initiateDialogPropertiesFromImport(Element elRoot) {
		try {
			// Integer.parseInt throws NumberFormatException, a subclass of
			// IllegalArgumentException, so a non-numeric value also leaves the page count at 0.
			miPageCount = Integer.parseInt((String)StringUtil.getXPathResult(elRoot, "//corbit-transfer/@page-count", null, XPathConstants.STRING));
		}
		catch (XPathExpressionException | IllegalArgumentException e) {
			// a missing or invalid page count leaves the dialog without pages
		}

		// Page i takes the first child element of the page element whose page-index equals i.
		// Indices run from 0 to page-count minus 1.
		for (int i = 0, iM = getPageCount(); i < iM; i++) {
			try {
				getPageLayout().add((Element)StringUtil.getXPathResult(elRoot, new StringBuilder("//corbit-transfer/import-wizard/page[@page-index='").append(i).append("']/*[1]").toString(), null, XPathConstants.NODE));
			}
			catch (XPathExpressionException | IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}


	private boolean isPreview() {
		return mfPreview;
	}


	private void registerWizardInputNodes(ALayoutContainer<? extends ILayoutContainerModel> parent) {
		// A null parent is ignored, because getPaneRootPage can return null when grid creation
		// fails.
		if(parent == null){
			return;
		}
		for (ILayoutComponentModel child : ((ILayoutContainerModel)parent.getLayoutModel()).getLayoutChildren()) {
			// Containers are walked recursively, and only leaf components are registered as
			// transferable inputs.
			if (child instanceof ILayoutContainerModel) {
				registerWizardInputNodes((ALayoutContainer)child.getLayoutComponent());
			}
			else {
				getTransferableInputNodesFromWizard().add(child.getLayoutComponent());
			}
		}
	}


	private void showPage(int iPageIndex) {
		currentPageProperty().set(iPageIndex);
	}

}
