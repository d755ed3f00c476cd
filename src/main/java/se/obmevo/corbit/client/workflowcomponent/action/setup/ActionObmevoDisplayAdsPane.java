/*
 * A setup pane for the display-ads workflow action. It edits the server address and token, a
 * create-or-update mode with filter fields, and four tabs of publication, ad text, subject details
 * and image paths. dataModelChanged copies model values into lazily built JavaFX controls, and
 * updateToDataModel copies them back. Both then call checkConnection, which starts a background
 * connection test only when the URL and token pair has changed. That thread reports back through
 * setConnectionStatus and setServerConfig, which hand their UI work to the FX thread with
 * Platform.runLater. CONNECTION_THREAD_ID is raised before each start and exposed through
 * getCurrentThreadID, so the newest test always holds the highest number.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import se.obmevo.ThreadIDHolder;
import se.obmevo.corbit.client.ComboMacroFieldSelection;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.IObmevoDisplayAdsConnectionTestDelegate;
import se.obmevo.corbit.client.ObmevoDisplayAdsBrandComboBox;
import se.obmevo.corbit.client.ObmevoDisplayAdsCategoryComboBox;
import se.obmevo.corbit.client.ObmevoDisplayAdsConnectionTestThread;
import se.obmevo.corbit.client.workflowcomponent.action.ClientActionObmevoDisplayAdsModel;
import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.obmevoDisplayAds.ObmevoDisplayAdsConfig;
import se.obmevo.corbit.common.obmevoDisplayAds.ObmevoDisplayAdsConfig.Brand;
import se.obmevo.corbit.common.obmevoDisplayAds.ObmevoDisplayAdsConfig.Category;
import se.obmevo.corbit.common.wcomponent.action.ActionObmevoDisplayAdsModel;
import se.obmevo.fx.ConnectionStatus;
import se.obmevo.fx.control.MacroTextArea;
import se.obmevo.fx.control.MacroTextField;
import se.obmevo.util.TextUtil;

/**
 * Implements both the thread-ID holder and the connection test delegate, so checkConnection passes
 * this pane twice to the test thread: once as ID source and once as result receiver.
 */
public class ActionObmevoDisplayAdsPane extends AActionSetupPane implements ThreadIDHolder, IObmevoDisplayAdsConnectionTestDelegate
{
	/* specific to connection thread */
	private volatile int CONNECTION_THREAD_ID = 0;
	/**
	 * Key under which getCurrentThreadID reports CONNECTION_THREAD_ID, and the class name handed
	 * to every connection test thread this pane starts.
	 */
	private final static String CONNECTION_THREAD_CLASS = "connectionThread";

	/**
	 * Lazily created by getPaneConnectionSetup; it holds the server address and token that
	 * checkCanSave, getDefaultNameFromUI and updateToDataModel read.
	 */
	private ObmevoDisplayAdsConnectionSetupPane	mpnlBasicConnection;
	/**
	 * URL-token string used for the latest connection test; null means the next checkConnection
	 * call always starts a new test.
	 */
	private String									mstrLastConnection;

	private VBox					mpnlTypeSetup;
	private ToggleGroup				mgroupType;
	private RadioButton				mrbtnTypeNew;
	private RadioButton				mrbtnTypeUpdate;
	private TitledPane				mpnlFilter;
	private VBox					mpnlFilterContent;
	private ToggleGroup				mgroupFilter;
	private RadioButton				mrbtnFilterUUID;
	private RadioButton				mrbtnFilterMaterial;
	private MacroTextField			mtfFilterBrand;
	private MacroTextField			mtfFilterMaterialID;
	private MacroTextField			mtfFilterUUID;

	private TabPane					mtbp;

	private VBox							mpnlPublicationContent;
	private ComboMacroFieldSelection<Category>	mpnlCategoryID;
	private ComboMacroFieldSelection<Brand>		mpnlBrand;
	private MacroTextField					mtfMaterialID;
	private MacroTextField					mtfPublicationStart;
	private MacroTextField					mtfPublicationEnd;
	
	private VBox					mpnlAdInfoContent;
	private MacroTextField			mtfAdvertiserName;
	private MacroTextField			mtfTitle;
	private Label					mlblBody;
	private MacroTextArea			mtaBody;

	private VBox					mpnlDetailsContent;
	private MacroTextField			mtfSubjectName;
	private MacroTextField			mtfSubjectLocation;
	private MacroTextField			mtfSubjectBirthDate;
	private MacroTextField			mtfSubjectDeceaseDate;

	private VBox					mpnlImagesContent;
	private MacroTextField			mtfMainImage;
	private Label					mlblExtraImages;
	private MacroTextField			mtfExtraImage;

	/**
	 * The controls are built lazily by their getters; the constructor only puts the status label
	 * in the dialog footer and groups the radio buttons.
	 */
	public ActionObmevoDisplayAdsPane()
	{
		// The connection status label lives in the dialog's bottom area, so test results stay
		// visible whichever tab is open.
		dialogBottomProperty().set(getLabelConnectionStatus());

		// Putting both type buttons in one toggle group makes "create new" and "update" exclusive,
		// which dataModelChanged relies on when it selects one and then maybe the other.
		getRadioGroupType().getToggles().add(getRadioTypeNew());
		getRadioGroupType().getToggles().add(getRadioTypeUpdate());
		// The filter buttons get their own group, so selecting UUID deselects the material filter
		// and vice versa, independent of the type choice.
		getRadioGroupFilter().getToggles().add(getRadioFilterUUID());
		getRadioGroupFilter().getToggles().add(getRadioFilterMaterial());
	}

	/**
	 * 
	 * @return true if server address, token, category and brand are all set
	 */
	@Override
	public boolean checkCanSave()
	{
		// The base check must pass as well; combo values are refused when null or blank, while
		// address and token are only tested for blankness.
		if ( super.checkCanSave() && 
			 !getPaneConnectionSetup().getServerAddress().isBlank() &&
			 !getPaneConnectionSetup().getToken().isBlank() &&
			 getPaneCategory().getValue() != null && !getPaneCategory().getValue().isBlank() &&
			 getPaneBrandNames().getValue() != null && !getPaneBrandNames().getValue().isBlank())
			 return true;
		return false;
	}

	private void checkConnection()
	{
		if ( mstrLastConnection == null || !mstrLastConnection.equals(getConnectionString()) )
		{
			mstrLastConnection = getConnectionString();
			// The counter rises before the thread is built, so the new thread receives the highest
			// ID handed out so far.
			CONNECTION_THREAD_ID++;
			// With no editing model nothing starts, yet the empty connection string is still
			// recorded, so a later call with a model and a non-empty pair does start a test.
			if (getEditingDataModel() != null)
				new ObmevoDisplayAdsConnectionTestThread(CONNECTION_THREAD_ID, this, this, (ActionObmevoDisplayAdsModel)getEditingDataModel(), CONNECTION_THREAD_CLASS).start();
		}
	}

	@Override
	public void clearImpl()
	{
		// Only the connection pane, the type choice and the two image paths are reset here; all
		// other fields are left as they are.
		super.clearImpl();
		
		getPaneConnectionSetup().clear();
		// Selecting "create new" also deselects "update" through the shared group, which collapses
		// the filter pane bound to it.
		getRadioTypeNew().setSelected(true);
		getTextFieldMainImage().setText("");
		getTextFieldExtraImage().setText("");
	}

	@Override
	public AWorkflowActionModel createModel()
	{
		// New actions get the client-side model class; the other methods cast it to
		// ActionObmevoDisplayAdsModel.
		return new ClientActionObmevoDisplayAdsModel();
	}

	@Override
	protected void dataModelChanged(AWorkflowActionModel mod)
	{
		super.dataModelChanged(mod);
		
		// A null model fills every control with an empty string instead of failing on the cast.
		getPaneConnectionSetup().setServerAddress(mod == null ? "" : ((ActionObmevoDisplayAdsModel)mod).getServerURL());
		getPaneConnectionSetup().setToken(mod == null ? "" : ((ActionObmevoDisplayAdsModel)mod).getServerToken());
		
		// Selecting "new" first gives a defined state: if the next line passes true, the shared
		// group deselects "new"; if false, "new" stays chosen.
		getRadioTypeNew().setSelected(true);
		// Update mode is inferred from stored filters: any non-blank UUID, material ID or brand
		// filter means "update", since updateToDataModel stores empty filters in "new" mode.
		getRadioTypeUpdate().setSelected(mod != null && (!((ActionObmevoDisplayAdsModel)mod).getFilterUUID().isBlank() || !((ActionObmevoDisplayAdsModel)mod).getFilterMaterialID().isBlank() || !((ActionObmevoDisplayAdsModel)mod).getFilterBrand().isBlank()));

		getTextFieldFilterUUID().setText(mod == null ? "" : ((ActionObmevoDisplayAdsModel)mod).getFilterUUID());
		getTextFieldFilterBrand().setText(mod == null ? "" : ((ActionObmevoDisplayAdsModel)mod).getFilterBrand());
		getTextFieldFilterMaterialID().setText(mod == null ? "" : ((ActionObmevoDisplayAdsModel)mod).getFilterMaterialID());

		// The UUID filter is chosen when a UUID is stored; the material filter needs both material
		// ID and brand. If neither holds, both buttons are cleared and no filter is selected.
		getRadioFilterUUID().setSelected(!getTextFieldFilterUUID().getText().isBlank());
		getRadioFilterMaterial().setSelected(!getTextFieldFilterMaterialID().getText().isBlank() && !getTextFieldFilterBrand().getText().isBlank());

		getPaneCategory().setValue(mod == null ? "" : ((ActionObmevoDisplayAdsModel)mod).getCategoryID());
		getPaneBrandNames().setValue(mod == null ? "" : ((ActionObmevoDisplayAdsModel)mod).getBrandNames());

		getTextFieldPublicationStart().setText(mod == null ? "" : ((ActionObmevoDisplayAdsModel)mod).getPublicationStart());
		getTextFieldPublicationEnd().setText(mod == null ? "" : ((ActionObmevoDisplayAdsModel)mod).getPublicationEnd());
		getTextFieldMaterialID().setText(mod == null ? "" : ((ActionObmevoDisplayAdsModel)mod).getMaterialID());

		getTextFieldAdvertiserName().setText(mod == null ? "" : ((ActionObmevoDisplayAdsModel)mod).getAdvertiserName());
		getTextFieldTitle().setText(mod == null ? "" : ((ActionObmevoDisplayAdsModel)mod).getTitle());
		getTextAreaBody().setText(mod == null ? "" : ((ActionObmevoDisplayAdsModel)mod).getBody());

		getTextFieldSubjectName().setText(mod == null ? "" : ((ActionObmevoDisplayAdsModel)mod).getSubjectName());
		getTextFieldSubjectLocation().setText(mod == null ? "" : ((ActionObmevoDisplayAdsModel)mod).getSubjectLocation());
		getTextFieldSubjectBirthDate().setText(mod == null ? "" : ((ActionObmevoDisplayAdsModel)mod).getSubjectBirthDate());
		getTextFieldSubjectDeceaseDate().setText(mod == null ? "" : ((ActionObmevoDisplayAdsModel)mod).getSubjectDeceaseDate());

		getTextFieldMainImage().setText(mod == null ? "" : ((ActionObmevoDisplayAdsModel)mod).getMainImagePath());
		getTextFieldExtraImage().setText(mod == null ? "" : ((ActionObmevoDisplayAdsModel)mod).getExtraImagePath());
		
		// Old status text, icon and tooltip are cleared before checkConnection, so a previous
		// model's result is not shown for this one.
		getLabelConnectionStatus().setText("");
		getLabelConnectionStatus().setGraphic(null);
		getLabelConnectionStatus().setTooltip(null);
		checkConnection();
	}

	@Override
	protected void fillContent(Pane pnlContent)
	{
		// getTab() in this call creates mtbp, so the grow setting on the next line must come after
		// it or it would refer to a null field.
		pnlContent.getChildren().addAll(getNameAndDescription(), getPaneConnectionSetup(), getPaneTypeSetup(),  getTab());
		// The tab pane takes all spare vertical space in the content box.
		VBox.setVgrow(mtbp, Priority.ALWAYS);
	}

	private String getConnectionString()
	{
		// Reads the editing model, not the controls, so the string reflects what updateToDataModel
		// last wrote.
		ActionObmevoDisplayAdsModel mod = (ActionObmevoDisplayAdsModel)getEditingDataModel();
		if (mod == null)
			return "";
		// Address and token joined with "-"; an empty string is returned when there is no model.
		return mod.getServerURL() + "-" +  mod.getServerToken();
	}

	@Override
	public int getCurrentThreadID(String strThreadClass)
	{
		// Only the connection thread class has a counter; any other class name gets 0.
		if (CONNECTION_THREAD_CLASS.equals(strThreadClass))
			return CONNECTION_THREAD_ID;
		return 0;
	}

	@Override
	protected String getDefaultNameFromUI()
	{
		return	"Display Ads" + (getPaneConnectionSetup().getServerAddress().isBlank() ? "" : (" - " + getPaneConnectionSetup().getServerAddress()));
	}

	private Label getLabelBody()
	{
		// createUnitLabel is cast to Label; the same text key also labels the extra-image field.
		if (mlblBody == null)
			mlblBody = (Label)createUnitLabel(TextUtil.get("obmevoDisplayAdsBody"));
		return mlblBody;
	}

	private Label getLabelExtraImages()
	{
		if (mlblExtraImages == null)
			mlblExtraImages = (Label)createUnitLabel(TextUtil.get("obmevoDisplayAdsExtraImages"));
		return mlblExtraImages;
	}
	
	private VBox getPaneAdInfo()
	{
		if (mpnlAdInfoContent == null)
		{
			mpnlAdInfoContent = createVBox();
			mpnlAdInfoContent.getChildren().addAll(getTextFieldAdvertiserName(), getTextFieldTitle(), getLabelBody(), getTextAreaBody());
			// The 21-pixel top margin sets the body label apart from the single-line fields above
			// it.
			VBox.setMargin(getLabelBody(), new Insets(21, 0, 0, 0));
		}
		return mpnlAdInfoContent;
	}

	private ComboMacroFieldSelection<Brand> getPaneBrandNames()
	{
		if (mpnlBrand == null)
		{
			// Anonymous subclass: shouldSelectComboRadio returns false for temporary brands, true
			// otherwise.
			mpnlBrand = new ComboMacroFieldSelection<Brand>(new ObmevoDisplayAdsBrandComboBox(), TextUtil.get("name"))
			{
				@Override
				protected boolean shouldSelectComboRadio(Brand data)
				{
					return !data.isTemporary();
				}
			};
			// Any change in the brand selection goes to the shared invalidation listener, the same
			// path as every other editable control here.
			mpnlBrand.latestChangeTimeProperty().addListener(getInvalidationListener());
		}
		return mpnlBrand;
	}

	private ComboMacroFieldSelection<Category> getPaneCategory()
	{
		if (mpnlCategoryID == null)
		{
			// Same pattern as the brand pane: temporary categories return false from
			// shouldSelectComboRadio.
			mpnlCategoryID = new ComboMacroFieldSelection<Category>(new ObmevoDisplayAdsCategoryComboBox(), TextUtil.get("id"))
			{
				@Override
				protected boolean shouldSelectComboRadio(Category data)
				{
					return !data.isTemporary();
				}
			};
			mpnlCategoryID.latestChangeTimeProperty().addListener(getInvalidationListener());
		}
		return mpnlCategoryID;
	}

	private ObmevoDisplayAdsConnectionSetupPane getPaneConnectionSetup()
	{
		if (mpnlBasicConnection == null)
		{
			mpnlBasicConnection = new ObmevoDisplayAdsConnectionSetupPane();
			mpnlBasicConnection.latestChangeTimeProperty().addListener(getInvalidationListener());
			// Registered under the "action.obmevoDisplayAds.connection" key with this pane as
			// owner, right after its change listener is attached.
			CorbitClientUtil.registerGeneralTransferComponent(mpnlBasicConnection, this, "action.obmevoDisplayAds.connection", null);
		}
		return mpnlBasicConnection;
	}

	private VBox getPaneDetails()
	{
		if (mpnlDetailsContent == null)
		{
			mpnlDetailsContent = createVBox();
			// Four plain text fields for the subject, in display order: name, location, birth
			// date, decease date.
			mpnlDetailsContent.getChildren().addAll(getTextFieldSubjectName(), getTextFieldSubjectLocation(), getTextFieldSubjectBirthDate(), getTextFieldSubjectDeceaseDate());
		}
		return mpnlDetailsContent;
	}
	
	protected TitledPane getPaneFilter()
	{
		if (mpnlFilter == null)
		{
			mpnlFilter = CorbitClientUtil.createTitledPane();
			mpnlFilter.getStyleClass().addAll("headless");
			mpnlFilter.setContent(getPaneFilterContent());
			mpnlFilter.setMaxWidth(Double.MAX_VALUE);
			// Expansion is bound to the "update" button, so the filter pane opens only in update
			// mode and cannot be expanded directly while bound.
			mpnlFilter.expandedProperty().bind(getRadioTypeUpdate().selectedProperty());
			// hide the title bar once the pane is in a scene
			mpnlFilter.sceneProperty().addListener((observable, oldScene, newScene) ->
				Platform.runLater(new Runnable()
				{
	                // The lookup is deferred with runLater so it runs after the scene change has
	                // been handled, when the titled pane's title node can exist; if it is not
	                // found, nothing changes.
	                @Override
	                public void run()
	                {
	                	Pane title = (Pane)mpnlFilter.lookup(".title");
	                    if (title != null)
	                    {
	                        title.setVisible(false);
	                        title.setMouseTransparent(false);
	                        // Hidden and shrunk to a preferred height of 1, the title bar takes
	                        // almost no room while the content stays visible.
	                        title.setPrefHeight(1);
	                    }
	                }
				}
            ));

            // The filter pane may grow horizontally when placed in a GridPane.
            GridPane.setHgrow(mpnlFilter, Priority.ALWAYS);
		}
		return mpnlFilter;
	}

	private VBox getPaneFilterContent()
	{
		if (mpnlFilterContent == null)
		{
			mpnlFilterContent = createVBox();
			HBox hb = createHBox();
			hb.getChildren().addAll(getRadioFilterUUID(), getRadioFilterMaterial());
			// A row with both filter buttons, then the UUID, material ID and brand fields; each
			// field's disabled state is bound to its filter button.
			mpnlFilterContent.getChildren().addAll(hb, getTextFieldFilterUUID(), getTextFieldFilterMaterialID(), getTextFieldFilterBrand());
		}
		return mpnlFilterContent;
	}

	private VBox getPaneImages()
	{
		if (mpnlImagesContent == null)
		{
			mpnlImagesContent = new VBox();
			mpnlImagesContent.getChildren().addAll(getTextFieldMainImage(), getTextFieldExtraImage());
			// Eight pixels of space above the extra-image field separate the two image paths.
			VBox.setMargin(getTextFieldExtraImage(), new Insets(8,0,0,0));
		}
		return mpnlImagesContent;
	}

	private VBox getPanePublication()
	{
		if (mpnlPublicationContent == null)
		{
			mpnlPublicationContent = createVBox();

			// Two-row grid: row 0 holds the category label and selection, row 1 the brand; the
			// second column grows.
			GridPane pnl = new GridPane();
			pnl.setMaxWidth(Double.MAX_VALUE);

            Label lblCategory = new Label(TextUtil.get("obmevoDisplayAdsCategory"));
            pnl.add(lblCategory, 0, 0);
            pnl.add(getPaneCategory(), 1, 0);

            GridPane.setMargin(lblCategory, new Insets(0, 0, 0, 0));
            GridPane.setMargin(getPaneCategory(), new Insets(0, 0, 0, 8));
            GridPane.setHgrow(getPaneCategory(), Priority.ALWAYS);

            Label lblBrand = new Label(TextUtil.get("obmevoDisplayAdsBrand"));
            pnl.add(lblBrand, 0, 1);
            pnl.add(getPaneBrandNames(), 1, 1);

            GridPane.setMargin(lblBrand, new Insets(8, 0, 0, 0));
            GridPane.setMargin(getPaneBrandNames(), new Insets(8, 0, 0, 8));
            GridPane.setHgrow(getPaneBrandNames(), Priority.ALWAYS);
            
            // Each selection's inner grid gets a 200-pixel first column; the adds must come before
            // the get(0) lookups on the next line.
            getPaneCategory().getPaneContent().getColumnConstraints().add(new ColumnConstraints(200));
            getPaneBrandNames().getPaneContent().getColumnConstraints().add(new ColumnConstraints(200));
            // The bidirectional binding keeps both first columns at the same preferred width, so
            // category and brand stay aligned when either changes.
            getPaneCategory().getPaneContent().getColumnConstraints().get(0).prefWidthProperty().bindBidirectional(getPaneBrandNames().getPaneContent().getColumnConstraints().get(0).prefWidthProperty());
            
			mpnlPublicationContent.getChildren().addAll(pnl,
														getTextFieldMaterialID(),
														getTextFieldPublicationStart(), getTextFieldPublicationEnd());
		}
		return mpnlPublicationContent;
	}

	private VBox getPaneTypeSetup()
	{
		if (mpnlTypeSetup == null)
		{
			mpnlTypeSetup = createVBox();
			// The "type-setup" style class lets a stylesheet target this box.
			mpnlTypeSetup.getStyleClass().addAll("type-setup");
			// Both type buttons and then the filter pane, which opens and closes with the "update"
			// button.
			mpnlTypeSetup.getChildren().addAll(getRadioTypeNew(), getRadioTypeUpdate(), getPaneFilter());
		}
		return mpnlTypeSetup;
	}

	private RadioButton getRadioFilterMaterial()
	{
		if (mrbtnFilterMaterial == null)
		{
			mrbtnFilterMaterial = new RadioButton();
			mrbtnFilterMaterial.setText(TextUtil.get("obmevoDisplayAdsFilterMaterial"));
			// Switching filter kind marks the pane changed, just like a text edit.
			mrbtnFilterMaterial.selectedProperty().addListener(getInvalidationListener());
		}
		return mrbtnFilterMaterial;
	}

	private RadioButton getRadioFilterUUID()
	{
		if (mrbtnFilterUUID == null)
		{
			mrbtnFilterUUID = new RadioButton();
			mrbtnFilterUUID.setText(TextUtil.get("obmevoDisplayAdsFilterUUID"));
			mrbtnFilterUUID.selectedProperty().addListener(getInvalidationListener());
		}
		return mrbtnFilterUUID;
	}

	private ToggleGroup getRadioGroupFilter()
	{
		// Created on first use; the constructor fills the group, so both getters can be called in
		// any order.
		if (mgroupFilter == null)
			mgroupFilter = new ToggleGroup();
		return mgroupFilter; 
	}

	private ToggleGroup getRadioGroupType()
	{
		if (mgroupType == null)
			mgroupType = new ToggleGroup(); 
		return mgroupType; 
	}

	private RadioButton getRadioTypeNew()
	{
		if (mrbtnTypeNew == null)
		{
			mrbtnTypeNew = new RadioButton();
			mrbtnTypeNew.setText(TextUtil.get("createNew"));
			// Mode changes go through the invalidation listener like the filter buttons.
			mrbtnTypeNew.selectedProperty().addListener(getInvalidationListener());
		}
		return mrbtnTypeNew;
	}

	private RadioButton getRadioTypeUpdate()
	{
		if (mrbtnTypeUpdate == null)
		{
			mrbtnTypeUpdate = new RadioButton();
			mrbtnTypeUpdate.setText(TextUtil.get("update"));
			mrbtnTypeUpdate.selectedProperty().addListener(getInvalidationListener());
		}
		return mrbtnTypeUpdate;
	}

	@Override
	public List<String> getSupportedClassIDs()
	{
		// The single class ID this pane edits, returned as a fixed-size list.
		return Arrays.asList(new String[] { "system.action.laidbackdisplayAds" });
	}

	private TabPane getTab()
	{
		if (mtbp == null)
		{
			mtbp = new TabPane();
			mtbp.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
			
			// Each tab wraps its content in a scroll container and cannot be closed, so all four
			// sections always stay reachable.
			Tab tabPublication = new Tab(TextUtil.get("obmevoDisplayAdsPublication"), createScroll(getPanePublication()));
			tabPublication.setClosable(false);
			mtbp.getTabs().add(tabPublication);

			Tab tabAdInfo = new Tab(TextUtil.get("obmevoDisplayAdsAdInfo"), createScroll(getPaneAdInfo()));
			tabAdInfo.setClosable(false);
			mtbp.getTabs().add(tabAdInfo);
			
			// Subject details tab, built from getPaneDetails.
			Tab tabDetails = new Tab(TextUtil.get("details"), createScroll(getPaneDetails()));
			tabDetails.setClosable(false);
			mtbp.getTabs().add(tabDetails);

			// Image paths tab; its box is a plain VBox, not one from createVBox.
			Tab tabImages = new Tab(TextUtil.get("images"), createScroll(getPaneImages()));
			tabImages.setClosable(false);
			mtbp.getTabs().add(tabImages);
		}
		return mtbp;
	}

	private MacroTextArea getTextAreaBody()
	{
		if (mtaBody == null)
		{
			// Five visible rows with word wrap; the grid settings let the body fill and grow when
			// it sits in a GridPane.
			mtaBody = new MacroTextArea(CorbitClientUtil.getMacroListFull());
			mtaBody.setPrefRowCount(5);
			mtaBody.setWrapText(true);
			mtaBody.setMaxWidth(Double.MAX_VALUE);
			GridPane.setFillHeight(mtaBody, true);
			GridPane.setFillWidth(mtaBody, true);
			GridPane.setVgrow(mtaBody, Priority.ALWAYS);
			GridPane.setHgrow(mtaBody, Priority.ALWAYS);
			// Body edits go to the same invalidation listener as the single-line fields.
			mtaBody.textProperty().addListener(getInvalidationListener());
		}
		return mtaBody;
	}

	private MacroTextField getTextFieldAdvertiserName()
	{
		if (mtfAdvertiserName == null)
		{
			// Every text field here takes the full macro list, so each value may contain macros
			// instead of literal text.
			mtfAdvertiserName = new MacroTextField(CorbitClientUtil.getMacroListFull());
			mtfAdvertiserName.setMaxWidth(Double.MAX_VALUE);
			mtfAdvertiserName.setLeft(createUnitLabel(TextUtil.get("obmevoDisplayAdsAdvertiserName")));
			mtfAdvertiserName.textProperty().addListener(getInvalidationListener());
		}
		return mtfAdvertiserName;
	}

	private MacroTextField getTextFieldExtraImage()
	{
		if (mtfExtraImage == null)
		{
			mtfExtraImage = new MacroTextField(CorbitClientUtil.getMacroListFull());
			mtfExtraImage.setMaxWidth(Double.MAX_VALUE);
			mtfExtraImage.setLeft(createUnitLabel(TextUtil.get("obmevoDisplayAdsExtraImages")));
			mtfExtraImage.textProperty().addListener(getInvalidationListener());
		}
		return mtfExtraImage;
	}

	private MacroTextField getTextFieldFilterBrand()
	{
		if (mtfFilterBrand == null)
		{
			mtfFilterBrand = new MacroTextField(CorbitClientUtil.getMacroListFull());
			mtfFilterBrand.setMaxWidth(Double.MAX_VALUE);
			mtfFilterBrand.setLeft(createUnitLabel(TextUtil.get("obmevoDisplayAdsBrand")));
			mtfFilterBrand.textProperty().addListener(getInvalidationListener());
			// Disabled unless the material filter is chosen; being bound, its disabled state
			// cannot be set directly.
			mtfFilterBrand.disableProperty().bind(getRadioFilterMaterial().selectedProperty().not());
		}
		return mtfFilterBrand;
	}

	private MacroTextField getTextFieldFilterMaterialID()
	{
		if (mtfFilterMaterialID == null)
		{
			mtfFilterMaterialID = new MacroTextField(CorbitClientUtil.getMacroListFull());
			mtfFilterMaterialID.setMaxWidth(Double.MAX_VALUE);
			mtfFilterMaterialID.setLeft(createUnitLabel(TextUtil.get("obmevoDisplayAdsMaterialID")));
			mtfFilterMaterialID.textProperty().addListener(getInvalidationListener());
			// Shares the material filter button with the brand field, so both fields turn on and
			// off together.
			mtfFilterMaterialID.disableProperty().bind(getRadioFilterMaterial().selectedProperty().not());
		}
		return mtfFilterMaterialID;
	}

	private MacroTextField getTextFieldFilterUUID()
	{
		if (mtfFilterUUID == null)
		{
			mtfFilterUUID = new MacroTextField(CorbitClientUtil.getMacroListFull());
			mtfFilterUUID.setMaxWidth(Double.MAX_VALUE);
			mtfFilterUUID.setLeft(createUnitLabel(TextUtil.get("obmevoDisplayAdsUUID")));
			mtfFilterUUID.textProperty().addListener(getInvalidationListener());
			// Enabled only while the UUID filter button is selected.
			mtfFilterUUID.disableProperty().bind(getRadioFilterUUID().selectedProperty().not());
		}
		return mtfFilterUUID;
	}

	private MacroTextField getTextFieldMainImage()
	{
		if (mtfMainImage == null)
		{
			mtfMainImage = new MacroTextField(CorbitClientUtil.getMacroListFull());
			mtfMainImage.setMaxWidth(Double.MAX_VALUE);
			mtfMainImage.setLeft(createUnitLabel(TextUtil.get("obmevoDisplayAdsMainImage")));
			mtfMainImage.textProperty().addListener(getInvalidationListener());
		}
		return mtfMainImage;
	}

	private MacroTextField getTextFieldMaterialID()
	{
		if (mtfMaterialID == null)
		{
			mtfMaterialID = new MacroTextField(CorbitClientUtil.getMacroListFull());
			mtfMaterialID.setLeft(createUnitLabel(TextUtil.get("obmevoDisplayAdsMaterialID")));
			mtfMaterialID.setMaxWidth(Double.MAX_VALUE);
			mtfMaterialID.textProperty().addListener(getInvalidationListener());
		}
		return mtfMaterialID;
	}

	private MacroTextField getTextFieldPublicationEnd()
	{
		if (mtfPublicationEnd == null)
		{
			mtfPublicationEnd = new MacroTextField(CorbitClientUtil.getMacroListFull());
			// The prompt shows the expected date format while the field is empty; the same prompt
			// key is used for all four date fields.
			mtfPublicationEnd.setPromptText(TextUtil.get("obmevoDisplayAdsDateFormatPrompt"));
			mtfPublicationEnd.setMaxWidth(Double.MAX_VALUE);
			mtfPublicationEnd.setLeft(createUnitLabel(TextUtil.get("obmevoDisplayAdsPublicationEnd")));
			mtfPublicationEnd.textProperty().addListener(getInvalidationListener());
		}
		return mtfPublicationEnd;
	}

	private MacroTextField getTextFieldPublicationStart()
	{
		if (mtfPublicationStart == null)
		{
			mtfPublicationStart = new MacroTextField(CorbitClientUtil.getMacroListFull());
			mtfPublicationStart.setPromptText(TextUtil.get("obmevoDisplayAdsDateFormatPrompt"));
			mtfPublicationStart.setMaxWidth(Double.MAX_VALUE);
			mtfPublicationStart.setLeft(createUnitLabel(TextUtil.get("obmevoDisplayAdsPublicationStart")));
			mtfPublicationStart.textProperty().addListener(getInvalidationListener());
		}
		return mtfPublicationStart;
	}

	private MacroTextField getTextFieldSubjectBirthDate()
	{
		if (mtfSubjectBirthDate == null)
		{
			mtfSubjectBirthDate = new MacroTextField(CorbitClientUtil.getMacroListFull());
			mtfSubjectBirthDate.setPromptText(TextUtil.get("obmevoDisplayAdsDateFormatPrompt"));
			mtfSubjectBirthDate.setMaxWidth(Double.MAX_VALUE);
			mtfSubjectBirthDate.setLeft(createUnitLabel(TextUtil.get("obmevoDisplayAdsSubjectBirthDate")));
			mtfSubjectBirthDate.textProperty().addListener(getInvalidationListener());
		}
		return mtfSubjectBirthDate;
	}

	private MacroTextField getTextFieldSubjectDeceaseDate()
	{
		if (mtfSubjectDeceaseDate == null)
		{
			mtfSubjectDeceaseDate = new MacroTextField(CorbitClientUtil.getMacroListFull());
			mtfSubjectDeceaseDate.setPromptText(TextUtil.get("obmevoDisplayAdsDateFormatPrompt"));
			mtfSubjectDeceaseDate.setMaxWidth(Double.MAX_VALUE);
			mtfSubjectDeceaseDate.setLeft(createUnitLabel(TextUtil.get("obmevoDisplayAdsSubjectDeceaseDate")));
			mtfSubjectDeceaseDate.textProperty().addListener(getInvalidationListener());
		}
		return mtfSubjectDeceaseDate;
	}

	private MacroTextField getTextFieldSubjectLocation()
	{
		if (mtfSubjectLocation == null)
		{
			mtfSubjectLocation = new MacroTextField(CorbitClientUtil.getMacroListFull());
			mtfSubjectLocation.setMaxWidth(Double.MAX_VALUE);
			mtfSubjectLocation.setLeft(createUnitLabel(TextUtil.get("obmevoDisplayAdsSubjectLocation")));
			mtfSubjectLocation.textProperty().addListener(getInvalidationListener());
		}
		return mtfSubjectLocation;
	}

	private MacroTextField getTextFieldSubjectName()
	{
		if (mtfSubjectName == null)
		{
			mtfSubjectName = new MacroTextField(CorbitClientUtil.getMacroListFull());
			mtfSubjectName.setMaxWidth(Double.MAX_VALUE);
			mtfSubjectName.setLeft(createUnitLabel(TextUtil.get("obmevoDisplayAdsSubjectName")));
			mtfSubjectName.textProperty().addListener(getInvalidationListener());
		}
		return mtfSubjectName;
	}

	private MacroTextField getTextFieldTitle()
	{
		if (mtfTitle == null)
		{
			mtfTitle = new MacroTextField(CorbitClientUtil.getMacroListFull());
			mtfTitle.setMaxWidth(Double.MAX_VALUE);
			mtfTitle.setLeft(createUnitLabel(TextUtil.get("obmevoDisplayAdsTitle")));
			mtfTitle.textProperty().addListener(getInvalidationListener());
		}
		return mtfTitle;
	}
	
	@Override
	public void setConnectionStatus(ConnectionStatus status, String strStatus, String strTooltip)
	{
		// Called by the connection test thread, so label updates go through runLater. A null
		// status shows no icon, and a new tooltip is made on each call.
		Platform.runLater(() -> {
		    getLabelConnectionStatus().setText(strStatus);
		    getLabelConnectionStatus().setGraphic(status == null ? null : status.createDefaultGraphic());
		    getLabelConnectionStatus().setTooltip(new Tooltip(strTooltip));
		});
	}

	@Override
	public void setDataModel(AWorkflowActionModel dataOriginal, AWorkflowActionModel dataEditing)
	{
		// After the base class installs the models, mstrLastConnection is cleared so
		// checkConnection starts a test even if the new model has the same URL and token.
		super.setDataModel(dataOriginal, dataEditing);
		Platform.runLater(() -> {
			mstrLastConnection = null;
			checkConnection();
		});
	}

	@Override
	public void setServerConfig(ObmevoDisplayAdsConfig config)
	{
		Platform.runLater(() -> {
			getInvalidationListener().setEnabled(false);

	    	// The current category is kept before clearItems and set again afterwards; with a null
	    	// config the lists stay empty and only the kept value is set back.
	    	Category catT = getPaneCategory().getCombo().getValue();
	    	getPaneCategory().getCombo().clearItems();
	    	if (config != null)
		    	for(Category cat : config.getCategories())
		    		getPaneCategory().getCombo().addItem(cat);
		    if (catT != null)
		    	getPaneCategory().getCombo().setValue(catT);
	    	Brand brandT = getPaneBrandNames().getCombo().getValue();
	    	getPaneBrandNames().getCombo().clearItems();
	    	if (config != null)
		    	for(Brand brand : config.getBrands())
		    		if (!brand.isDefault())
		    			getPaneBrandNames().getCombo().addItem(brand);
		    if (brandT != null)
		    	getPaneBrandNames().getCombo().setValue(brandT);
			getInvalidationListener().setEnabled(true);
		});
	}
	
	@Override
	protected void updateToDataModel(AWorkflowActionModel mod)
	{
		// Filters are stored only in update mode with the matching filter button selected,
		// otherwise as empty strings, which is what dataModelChanged uses to detect update mode.
		super.updateToDataModel(mod);
		
		((ActionObmevoDisplayAdsModel)mod).setServerURL(getPaneConnectionSetup().getServerAddress());
		((ActionObmevoDisplayAdsModel)mod).setServerToken(getPaneConnectionSetup().getToken());
		((ActionObmevoDisplayAdsModel)mod).setFilterUUID(getRadioTypeUpdate().isSelected() && getRadioFilterUUID().isSelected() ? getTextFieldFilterUUID().getText() : "");
		((ActionObmevoDisplayAdsModel)mod).setFilterBrand(getRadioTypeUpdate().isSelected() && getRadioFilterMaterial().isSelected() ? getTextFieldFilterBrand().getText() : "");
		((ActionObmevoDisplayAdsModel)mod).setFilterMaterialID(getRadioTypeUpdate().isSelected() && getRadioFilterMaterial().isSelected() ? getTextFieldFilterMaterialID().getText() : "");
		((ActionObmevoDisplayAdsModel)mod).setCategoryID(getPaneCategory().getValue());
		((ActionObmevoDisplayAdsModel)mod).setBrandNames(getPaneBrandNames().getValue());
		((ActionObmevoDisplayAdsModel)mod).setPublicationStart(getTextFieldPublicationStart().getText());
		((ActionObmevoDisplayAdsModel)mod).setPublicationEnd(getTextFieldPublicationEnd().getText());
		((ActionObmevoDisplayAdsModel)mod).setMaterialID(getTextFieldMaterialID().getText());

		((ActionObmevoDisplayAdsModel)mod).setAdvertiserName(getTextFieldAdvertiserName().getText());
		((ActionObmevoDisplayAdsModel)mod).setTitle(getTextFieldTitle().getText());
		((ActionObmevoDisplayAdsModel)mod).setBody(getTextAreaBody().getText());

		((ActionObmevoDisplayAdsModel)mod).setSubjectName(getTextFieldSubjectName().getText());
		((ActionObmevoDisplayAdsModel)mod).setSubjectLocation(getTextFieldSubjectLocation().getText());
		((ActionObmevoDisplayAdsModel)mod).setSubjectBirthDate(getTextFieldSubjectBirthDate().getText());
		((ActionObmevoDisplayAdsModel)mod).setSubjectDeceaseDate(getTextFieldSubjectDeceaseDate().getText());
		
		((ActionObmevoDisplayAdsModel)mod).setMainImagePath(getTextFieldMainImage().getText());
		((ActionObmevoDisplayAdsModel)mod).setExtraImagePath(getTextFieldExtraImage().getText());

		// Runs after the URL and token are written, so a changed pair starts a new connection
		// test.
		checkConnection();
	}	
}
