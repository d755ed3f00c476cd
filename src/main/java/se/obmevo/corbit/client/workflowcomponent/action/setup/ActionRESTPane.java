/*
 * Edits the setup of a REST call action: a call type with a JSON or multipart choice, a result
 * bucket key, a URI, and lists of headers and parameters, all laid out in a grid. dataModelChanged
 * copies an ActionRESTModel into these controls and updateToDataModel copies them back, and each
 * of them calls the base class last. Each control is built lazily by its getter on first access.
 * Every input control reports its changes to the base class's shared invalidation listener, so
 * editing any field, list or toggle does so.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.RESTHeaderListPane;
import se.obmevo.corbit.client.RESTHeaderRow;
import se.obmevo.corbit.client.RESTParameterListPane;
import se.obmevo.corbit.client.RESTParameterRow;
import se.obmevo.corbit.client.RESTTypeComboBox;
import se.obmevo.corbit.client.workflowcomponent.action.ClientActionRESTModel;
import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.RESTHeaderModel;
import se.obmevo.corbit.common.RESTParameterModel;
import se.obmevo.corbit.common.wcomponent.action.ActionRESTModel;
import se.obmevo.fx.control.MacroTextField;
import se.obmevo.restapi.RESTCallType;
import se.obmevo.util.TextUtil;

/**
 * <p>
 * Title: ActionRESTPane.java
 * </p>
 * <p>
 * Description: Pane to allow access to the {@link ActionRESTModel} setup and readback.
 * </p>
 */
public class ActionRESTPane
 extends AActionSetupPane {

    /**
     * Row that puts the call type combo box and the JSON/multipart choice side by side.
     */
    private HBox mpnlTypeContainer;

    private RESTTypeComboBox mcmbType;

    private HBox mpnlJsonOrMultipart;

    /**
     * Holds both radio buttons, so choosing one clears the other.
     */
    private ToggleGroup mbtngrpCallMimeType;

    private RadioButton mrbtnJson;

    private RadioButton mrbtnMultipart;

    private Label mlblResultBucketKey;

    /**
     * Takes text with macros from the full client macro list, like the URI field.
     */
    private MacroTextField mtfResultBucketKey;

    private Label mlblURI;

    private MacroTextField mtfURI;

    private TitledPane mpnlHeadersContainer;

    private RESTHeaderListPane mpnlHeader;

    private TitledPane mpnlParametersContainer;

    private RESTParameterListPane mpnlParameter;

    /**
     * Constructor
     */
    public ActionRESTPane() {
        super();
        // The headers section starts collapsed; this call also builds the headers container and
        // its list pane if they do not exist yet.
        getPaneHeadersContainer().setExpanded( false );
    }

    /**
     * Check the type, and if mime type or multipart apply, show the selection.
     */
    private void callTypeChanged() {
        // The JSON/multipart choice is shown only for
        // call types with multipart enabled. A hidden HBox stays managed, so its place in the row
        // is kept.
        boolean fJsonOrMultipart = getComboType().getValue().isMultipartEnabled();
        getPaneJsonOrMultipart().setVisible( fJsonOrMultipart );
    }

    /**
     * fillContent casts the pane it receives to GridPane, so the content pane has to stay a
     * GridPane for that cast to work.
     */
    @Override
    protected Pane createContentPane() {
        GridPane pnl = new GridPane();
        pnl.getStyleClass().add( "grid-content" );
        pnl.setMaxWidth( Double.MAX_VALUE );
        pnl.setMaxHeight( Double.MAX_VALUE );
        return pnl;
    }

    @Override
    public AWorkflowActionModel createModel() {
        return new ClientActionRESTModel();
    }

    @Override
    protected void dataModelChanged( AWorkflowActionModel mod ) {
        // copy the data from the model to the UI.
        getComboType().setValue( mod == null ? RESTCallType.POST : ((ActionRESTModel)mod).getCallType() );

        // JSON is chosen only on an exact match with "application/json"; any other value, such as
        // "text/plain", selects multipart.
        getToggleGroupMimeType()
         .selectToggle( mod != null && ((ActionRESTModel)mod).getCallMimeType().equals( "application/json" )
                         ? getRadioButtonJson()
                         : getRadioButtonMultipart() );

        getTextFieldResultBucketKey().setText( mod == null ? "" : ((ActionRESTModel)mod).getResultBucketKey() );
        getTextFieldURI().setText( mod == null ? "" : ((ActionRESTModel)mod).getURI() );

        // Clearing first stops rows from the previous model from staying in the list when the next
        // model is shown.
        getPaneHeadersContent().getItems().clear();
        if( mod != null ) {
            for( RESTHeaderModel item : ((ActionRESTModel)mod).getHeaders() ) {
                getPaneHeadersContent().getItems().add( new RESTHeaderRow( item ) );
            }
        }

        getPaneParametersContent().getItems().clear();
        if( mod != null ) {
            for( RESTParameterModel item : ((ActionRESTModel)mod).getParameters() ) {
                getPaneParametersContent().getItems().add( new RESTParameterRow( item ) );
            }
        }

        // Runs after every control already shows the new model.
        super.dataModelChanged( mod );
    }

    @Override
    protected void fillContent( Pane pnlContent ) {

        // Rows come out as: name and description (row 0), type (row 1), result bucket key (row 2),
        // URI (row 3), headers (row 4) and parameters (row 5); iRow grows only on the last cell of
        // each row, so a label and its field share a row.
        int iRow = 0;

        ((GridPane)pnlContent).add( getNameAndDescription(), 0, iRow++, 2, 1 );

        ((GridPane)pnlContent).add( getPaneTypeContainer(), 0, iRow++, 2, 1 );

        ((GridPane)pnlContent).add( getLabelResultBucketKey(), 0, iRow, 1, 1 );
        ((GridPane)pnlContent).add( getTextFieldResultBucketKey(), 1, iRow++, 1, 1 );
        GridPane.setHgrow( getTextFieldResultBucketKey(), Priority.ALWAYS );
        GridPane.setFillWidth( getTextFieldResultBucketKey(), true );

        ((GridPane)pnlContent).add( getLabelURI(), 0, iRow, 1, 1 );
        ((GridPane)pnlContent).add( getTextFieldURI(), 1, iRow++, 1, 1 );
        GridPane.setHgrow( getTextFieldURI(), Priority.ALWAYS );
        GridPane.setFillWidth( getTextFieldURI(), true );

        ((GridPane)pnlContent).add( getPaneHeadersContainer(), 0, iRow++, 2, 1 );
        GridPane.setHgrow( getPaneHeadersContainer(), Priority.ALWAYS );
        GridPane.setFillWidth( getPaneHeadersContainer(), true );

        ((GridPane)pnlContent).add( getPaneParametersContainer(), 0, iRow++, 2, 1 );
        GridPane.setHgrow( getPaneParametersContainer(), Priority.ALWAYS );
        GridPane.setFillWidth( getPaneParametersContainer(), true );
    }

    /**
     * @return the mcmbType
     */
    private RESTTypeComboBox getComboType() {
        if( mcmbType == null ) {
            mcmbType = new RESTTypeComboBox();

            // This listener is added before the visibility listener, so a type change first marks
            // the setup as changed and then shows or hides the mime choice.
            mcmbType.valueProperty().addListener( getInvalidationListener() );

            // show or hide the mime type selection when the call type changes.
            mcmbType.valueProperty().addListener( ( o, oldV, newV ) -> {
                callTypeChanged();
            } );
        }

        return mcmbType;
    }

    @Override
    protected String getDefaultNameFromUI() {
        // For a POST call to "/items", this gives the localized "restCall" text followed by " ["
        // plus the call type's text plus "] /items"; it is rebuilt from the current combo value
        // and URI text on each call.
        String strName =
         TextUtil.get( "restCall" ) + " [" + getComboType().getValue() + "] "
                          + getTextFieldURI().getText();
        return strName;
    }

    /**
     * @return the mlblResultBucketKey
     */
    private Label getLabelResultBucketKey() {
        if( mlblResultBucketKey == null ) {
            mlblResultBucketKey = new Label( TextUtil.get( "resultBucketKey" ) );
        }
        return mlblResultBucketKey;
    }

    /**
     * @return the mlblURI
     */
    private Label getLabelURI() {
        if( mlblURI == null ) {
            mlblURI = new Label( TextUtil.get( "URI" ) );
        }
        return mlblURI;
    }

    /**
     * Container for the headers, create the container first if not done already.
     */
    protected TitledPane getPaneHeadersContainer() {
        if( mpnlHeadersContainer == null ) {
            mpnlHeadersContainer = CorbitClientUtil.createTitledPane();
            mpnlHeadersContainer.setContent( getPaneHeadersContent() );
            mpnlHeadersContainer.setMaxWidth( Double.MAX_VALUE );
            GridPane.setHgrow( mpnlHeadersContainer, Priority.ALWAYS );
            mpnlHeadersContainer.setText( TextUtil.get( "headers" ) );
            // The binding replaces the text set just above with, for example, "<headers text> # 3"
            // for three rows. It is recomputed only when the list pane's latest change time
            // changes, not on every direct edit of its items.
            mpnlHeadersContainer.textProperty()
             .bind( Bindings.createStringBinding( ( ) -> {
                 return TextUtil.get( "headers" ) + " # " + getPaneHeadersContent().getItems().size();
             }, getPaneHeadersContent().latestChangeTimeProperty() ) );

        }

        return mpnlHeadersContainer;
    }

    /**
     * @return the mpnlHeader
     */
    private RESTHeaderListPane getPaneHeadersContent() {
        if( mpnlHeader == null ) {
            // The list pane gets this setup pane as its owner; its change time drives both the
            // invalidation listener and the section title.
            mpnlHeader = new RESTHeaderListPane( this );

            // report changes in the header list to the invalidation listener.
            mpnlHeader.latestChangeTimeProperty().addListener( getInvalidationListener() );
        }

        return mpnlHeader;
    }

    /**
     * @return the mpnlJsonOrMultipart
     */
    private HBox getPaneJsonOrMultipart() {
        if( mpnlJsonOrMultipart == null ) {
            mpnlJsonOrMultipart = new HBox();
            mpnlJsonOrMultipart.setSpacing( 8 );
            // Multipart goes first, and it is also the button selected by default.
            mpnlJsonOrMultipart.getChildren().add( getRadioButtonMultipart() );
            mpnlJsonOrMultipart.getChildren().add( getRadioButtonJson() );
        }

        return mpnlJsonOrMultipart;
    }

    /**
     * Container for the parameters, create the container first if not done already.
     */
    protected TitledPane getPaneParametersContainer() {
        if( mpnlParametersContainer == null ) {
            mpnlParametersContainer = CorbitClientUtil.createTitledPane();
            mpnlParametersContainer.setContent( getPaneParametersContent() );
            mpnlParametersContainer.setMaxWidth( Double.MAX_VALUE );
            GridPane.setHgrow( mpnlParametersContainer, Priority.ALWAYS );
            mpnlParametersContainer.setText( TextUtil.get( "parameters" ) );
            // Follows the same pattern as the headers title: "<parameters text> # n", refreshed
            // when the parameter list's change time changes.
            mpnlParametersContainer.textProperty()
             .bind( Bindings.createStringBinding( ( ) -> {
                 return TextUtil.get( "parameters" ) + " # " + getPaneParametersContent().getItems().size();
             }, getPaneParametersContent().latestChangeTimeProperty() ) );
        }

        return mpnlParametersContainer;
    }

    /**
     * @return the mpnlParameter
     */
    private RESTParameterListPane getPaneParametersContent() {
        if( mpnlParameter == null ) {
            mpnlParameter = new RESTParameterListPane( this );

            // report changes in the parameter list to the invalidation listener.
            mpnlParameter.latestChangeTimeProperty().addListener( getInvalidationListener() );
        }

        return mpnlParameter;
    }

    /**
     * @return the mpnlTypeContainer
     */
    private HBox getPaneTypeContainer() {
        if( mpnlTypeContainer == null ) {
            mpnlTypeContainer = new HBox();
            mpnlTypeContainer.setSpacing( 8 );
            mpnlTypeContainer.getChildren().add( getComboType() );
            mpnlTypeContainer.getChildren().add( getPaneJsonOrMultipart() );
        }

        return mpnlTypeContainer;
    }

    /**
     * @return the mrbtnJson
     */
    private RadioButton getRadioButtonJson() {
        if( mrbtnJson == null ) {
            mrbtnJson = new RadioButton( TextUtil.get( "json" ) );
            // Has no initial selection; it is selected only when a model's mime type is
            // "application/json" or when the user picks it.
            mrbtnJson.setToggleGroup( getToggleGroupMimeType() );
        }

        return mrbtnJson;
    }

    /**
     * @return the mrbtnMultipart
     */
    private RadioButton getRadioButtonMultipart() {
        if( mrbtnMultipart == null ) {
            mrbtnMultipart = new RadioButton( TextUtil.get( "multipart" ) );
            // The button joins the group before it is selected, so the group records this as its
            // selected toggle.
            mrbtnMultipart.setToggleGroup( getToggleGroupMimeType() );
            mrbtnMultipart.setSelected( true );
        }

        return mrbtnMultipart;
    }

    /**
     * @return the mtfResultBucketKey
     */
    private MacroTextField getTextFieldResultBucketKey() {
        if( mtfResultBucketKey == null ) {
            mtfResultBucketKey = new MacroTextField( CorbitClientUtil.getMacroListFull() );
            mtfResultBucketKey.setMaxWidth( Double.MAX_VALUE );
            // Every keystroke goes to the invalidation listener.
            mtfResultBucketKey.textProperty().addListener( getInvalidationListener() );
        }

        return mtfResultBucketKey;
    }

    /**
     * @return the mtfURI
     */
    private MacroTextField getTextFieldURI() {
        if( mtfURI == null ) {
            mtfURI = new MacroTextField( CorbitClientUtil.getMacroListFull() );
            mtfURI.setMaxWidth( Double.MAX_VALUE );
            // Besides marking the setup as changed, this text also appears in the default name
            // from getDefaultNameFromUI.
            mtfURI.textProperty().addListener( getInvalidationListener() );
        }

        return mtfURI;
    }

    /**
     * @return the mbtngrpCallMimeType
     */
    private ToggleGroup getToggleGroupMimeType() {
        if( mbtngrpCallMimeType == null ) {
            mbtngrpCallMimeType = new ToggleGroup();
            // Fires for user clicks and for the selection set by dataModelChanged.
            mbtngrpCallMimeType.selectedToggleProperty().addListener( getInvalidationListener() );
        }

        return mbtngrpCallMimeType;
    }

    @Override
    public List<String> getSupportedClassIDs() {
        // The single class ID that this pane edits.
        return Arrays.asList( "system.action.REST" );
    }

    /**
     * Set the setup from the dataUI to the dataModel.
     */
    @Override
    protected void updateToDataModel( AWorkflowActionModel mod ) {

        // copy all data from the fields to the model.
        ((ActionRESTModel)mod).setCallType( getComboType().getValue() );
        ((ActionRESTModel)mod)
         .setCallMimeType( getRadioButtonJson().isSelected() ? "application/json" : "multipart/form-data" );
        ((ActionRESTModel)mod).setResultBucketKey( getTextFieldResultBucketKey().getText() );
        ((ActionRESTModel)mod).setURI( getTextFieldURI().getText() );

        // Save all header values from the pane back into the model.
        List<RESTHeaderModel> lstHeader = new ArrayList<>();
        // A new list is built from the current rows on each save, so rows removed in the UI are
        // gone from the model and their order is kept.
        for( RESTHeaderRow row : getPaneHeadersContent().getItems() ) {
            lstHeader.add( new RESTHeaderModel( row.getKey(), row.getValue() ) );
        }

        ((ActionRESTModel)mod).setList( "headerList", lstHeader );

        // Save all parameter values from the pane back into the model.
        List<RESTParameterModel> lstParameter = new ArrayList<>();
        for( RESTParameterRow row : getPaneParametersContent().getItems() ) {
            // Each parameter also keeps its file upload flag.
            lstParameter.add( new RESTParameterModel( row.getKey(), row.getValue(), row.isFileUpload() ) );
        }

        ((ActionRESTModel)mod).setList( "parameterList", lstParameter );

        // Base class handling runs after all REST fields are written to the model.
        super.updateToDataModel( mod );
    }

}
