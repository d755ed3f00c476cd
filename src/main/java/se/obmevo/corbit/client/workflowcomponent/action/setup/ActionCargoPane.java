/*
 * Builds the setup form for a cargo workflow action. Below the inherited name/description and
 * source panes it shows a server picker, a task picker with an info button, and a sub-form that
 * depends on the chosen task. Each change of the task combo calls updateTaskView, which puts the
 * matching sub-form into taskSetupProperty. That property's listener moves change tracking and the
 * server-bridge binding from the old sub-form to the new one and gives the new one a copy of the
 * editing model. dataModelChanged loads a model into the controls and updateToDataModel writes
 * them back, and both also pass through to the active sub-form.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import java.util.Arrays;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.controlsfx.control.PopOver;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.cargo.ACargoTaskSetup;
import se.obmevo.corbit.client.cargo.CargoServerBridge;
import se.obmevo.corbit.client.cargo.CargoServerComboBox;
import se.obmevo.corbit.client.cargo.CargoTaskComboBox;
import se.obmevo.corbit.client.cargo.CargoTaskSetupAddFileToJob;
import se.obmevo.corbit.client.cargo.CargoTaskSetupAttachFileToFile;
import se.obmevo.corbit.client.cargo.CargoTaskSetupCreateJob;
import se.obmevo.corbit.client.cargo.CargoTaskSetupForceUpdate;
import se.obmevo.corbit.client.cargo.CargoTaskSetupUpdateFile;
import se.obmevo.corbit.client.cargo.ClientCargoServerModel;
import se.obmevo.corbit.client.workflowcomponent.action.ClientActionCargoModel;
import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.cargo.CargoTask;
import se.obmevo.corbit.common.wcomponent.action.ActionCargoModel;
import se.obmevo.fx.LFXUtil;
import se.obmevo.fx.RoundButton;
import se.obmevo.util.TextUtil;

public class ActionCargoPane
    extends AActionSetupPane
{
    private HBox mpnlServer;
    private CargoServerComboBox mcmbServer;
    private CargoTaskComboBox mcmbTask;
    private HBox mpnlTaskHeader;
    private RoundButton mbtnTaskInfo;
    private PopOver mpopTaskInfo;
    private VBox mpnlTaskSetup;
    private Label mlblTaskNone;
    private Label mlblTaskNoSetup;
    /**
     * Holds the sub-form for the current task, or null when the task has none; updateTaskView sets
     * it and its listener swaps the visible content.
     */
    private ObjectProperty<ACargoTaskSetup> mpropTaskSetup;
    private CargoTaskSetupAddFileToJob mpnlTaskSetupAddFileToJob;
    private CargoTaskSetupAttachFileToFile mpnlTaskSetupAttachFileToFile;
    private CargoTaskSetupCreateJob mpnlTaskSetupCreateJob;
    private CargoTaskSetupForceUpdate mpnlTaskSetupForceUpdate;
    private CargoTaskSetupUpdateFile mpnlTaskSetupUpdateFile;
    private CargoServerBridge mbridge;

    public ActionCargoPane()
    {
        super();
        // Puts the inherited connection-status label into the dialog's bottom area.
        dialogBottomProperty().set( getLabelConnectionStatus() );
    }

    @Override
    public void clearImpl()
    {
        super.clearImpl();
    }

    @Override
    public AWorkflowActionModel createModel()
    {
        return new ClientActionCargoModel();
    }

    @Override
    protected void dataModelChanged( AWorkflowActionModel mod )
    {
        // The server is chosen by the model's VCID, then the task selection is cleared before the
        // model's task is set, so the task listener runs updateTaskView for the new value.
        getComboServer().setSelectedVCID( ((ActionCargoModel) mod).getCargoServerVCID() );
        getComboTask().getSelectionModel().clearSelection();
        getComboTask().setValue( ((ActionCargoModel) mod).getTask() );

        // The active sub-form gets an editable copy of the incoming model rather than the model
        // itself; its edits reach a model through updateToDataModel.
        if( taskSetupProperty().get() != null )
        {
            taskSetupProperty().get().setDataModel( mod.createEditableCopy() );
        }
        super.dataModelChanged( mod );
    }

    @Override
    protected void fillContent( Pane pnlContent )
    {
        // The task setup area is the only child given vertical grow priority, so it takes the
        // leftover height below the fixed rows.
        pnlContent.getChildren().addAll( getNameAndDescription(), getPaneSource(), getPaneServer(), getPaneTaskHeader(), getPaneTaskSetup() );
        getPaneTaskSetup().setMaxSize( Double.MAX_VALUE, Double.MAX_VALUE );
        VBox.setVgrow( getPaneTaskSetup(), Priority.ALWAYS );
    }

    /**
     * Creates the bridge on the first call and returns that same instance afterwards.
     */
    private CargoServerBridge getBridge()
    {
        if( mbridge == null )
        {
            mbridge = new CargoServerBridge();
        }
        return mbridge;
    }

    private Button getButtonTaskInfo()
    {
        if( mbtnTaskInfo == null )
        {
            mbtnTaskInfo = new RoundButton( 16f );
            mbtnTaskInfo.setGraphic( LFXUtil.createCircleIconPane( 16, 12, new String[] { "info" } ) );
            // The popover content is chosen from the selected task, with no selection treated as
            // CargoTask.NONE, and the popover is then shown anchored to this button.
            mbtnTaskInfo.setOnAction( evt ->
            {
                Node nodeTaskInfo = null;
                switch( getComboTask().getValue() == null ? CargoTask.NONE : getComboTask().getValue() )
                {
                    default:
                }
                getPopTaskInfo().setContentNode( nodeTaskInfo );
                getPopTaskInfo().show( getButtonTaskInfo() );
            } );
        }
        return mbtnTaskInfo;
    }

    private CargoServerComboBox getComboServer()
    {
        if( mcmbServer == null )
        {
            mcmbServer = new CargoServerComboBox();
            // A server change marks the form as changed through the inherited invalidation
            // listener.
            mcmbServer.valueProperty().addListener( getInvalidationListener() );
        }
        return mcmbServer;
    }

    private CargoTaskComboBox getComboTask()
    {
        if( mcmbTask == null )
        {
            mcmbTask = new CargoTaskComboBox();
            // Task changes both mark the form as changed and rebuild the setup sub-form through
            // updateTaskView.
            mcmbTask.valueProperty().addListener( getInvalidationListener() );
            mcmbTask.valueProperty().addListener( ( observable, oldV, newV ) -> updateTaskView() );
        }
        return mcmbTask;
    }

    @Override
    protected String getDefaultNameFromUI()
    {
        return "Cargo";
    }

    public Label getLabelTaskNoSetup()
    {
        if( mlblTaskNoSetup == null )
        {
            mlblTaskNoSetup = new Label( TextUtil.get( "portfolioTaskInfo-noSetupNeeded" ) );
            mlblTaskNoSetup.getStyleClass().add( "empty-content-information-label" );
            mlblTaskNoSetup.setWrapText( true );
        }
        return mlblTaskNoSetup;
    }

    /**
     * Placeholder that the task setup area shows whenever taskSetupProperty is null.
     */
    public Label getLabelTaskNone()
    {
        if( mlblTaskNone == null )
        {
            mlblTaskNone = new Label( TextUtil.get( "portfolioTaskInfo-noneSelected" ) );
            mlblTaskNone.getStyleClass().add( "empty-content-information-label" );
        }
        return mlblTaskNone;
    }

    private HBox getPaneServer()
    {
        if( mpnlServer == null )
        {
            mpnlServer = new HBox();
            mpnlServer.getChildren().add( getComboServer() );
        }
        return mpnlServer;
    }

    private HBox getPaneTaskHeader()
    {
        if( mpnlTaskHeader == null )
        {
            mpnlTaskHeader = new HBox();
            mpnlTaskHeader.setAlignment( Pos.CENTER_LEFT );
            mpnlTaskHeader.getStyleClass().add( "task-header-container" );
            mpnlTaskHeader.getChildren().addAll( getComboTask(), getButtonTaskInfo() );
        }
        return mpnlTaskHeader;
    }

    private VBox getPaneTaskSetup()
    {
        if( mpnlTaskSetup == null )
        {
            mpnlTaskSetup = new VBox();
            mpnlTaskSetup.setFillWidth( true );
            mpnlTaskSetup.setMaxSize( Double.MAX_VALUE, Double.MAX_VALUE );
            mpnlTaskSetup.getStyleClass().add( "task-setup-container" );
        }
        return mpnlTaskSetup;
    }

    /**
     * Each task sub-form is created once and kept, so switching between tasks reuses the same
     * instance.
     */
    private CargoTaskSetupAddFileToJob getPaneTaskSetupAddFileToJob()
    {
        if( mpnlTaskSetupAddFileToJob == null )
        {
            mpnlTaskSetupAddFileToJob = new CargoTaskSetupAddFileToJob();
        }
        return mpnlTaskSetupAddFileToJob;
    }

    private CargoTaskSetupAttachFileToFile getPaneTaskSetupAttachFileToFile()
    {
        if( mpnlTaskSetupAttachFileToFile == null )
        {
            mpnlTaskSetupAttachFileToFile = new CargoTaskSetupAttachFileToFile();
        }
        return mpnlTaskSetupAttachFileToFile;
    }

    private CargoTaskSetupCreateJob getPaneTaskSetupCreateJob()
    {
        if( mpnlTaskSetupCreateJob == null )
        {
            mpnlTaskSetupCreateJob = new CargoTaskSetupCreateJob();
        }
        return mpnlTaskSetupCreateJob;
    }

    private CargoTaskSetupForceUpdate getPaneTaskSetupForceUpdate()
    {
        if( mpnlTaskSetupForceUpdate == null )
        {
            mpnlTaskSetupForceUpdate = new CargoTaskSetupForceUpdate();
        }
        return mpnlTaskSetupForceUpdate;
    }

    private CargoTaskSetupUpdateFile getPaneTaskSetupUpdateFile()
    {
        if( mpnlTaskSetupUpdateFile == null )
        {
            mpnlTaskSetupUpdateFile = new CargoTaskSetupUpdateFile();
        }
        return mpnlTaskSetupUpdateFile;
    }

    public PopOver getPopTaskInfo()
    {
        if( mpopTaskInfo == null )
        {
            mpopTaskInfo = LFXUtil.createPopOver( true );
            // The popover title follows the task combo: empty with no selection, otherwise the
            // task's human-readable name.
            mpopTaskInfo.titleProperty().bind( Bindings.createStringBinding( () -> getComboTask().getValue() == null ? "" : CorbitClientUtil.getHumanName( getComboTask().getValue() ),
                    getComboTask().valueProperty() ) );
        }
        return mpopTaskInfo;
    }

    @Override
    public List<String> getSupportedClassIDs()
    {
        return Arrays.asList( "system.action.cargo" );
    }

    @Override
    public void setDataModel( AWorkflowActionModel dataOriginal, AWorkflowActionModel dataEditing )
    {
        super.setDataModel( dataOriginal, dataEditing );
    }

    private ObjectProperty<ACargoTaskSetup> taskSetupProperty()
    {
        if( mpropTaskSetup == null )
        {
            mpropTaskSetup = new SimpleObjectProperty<ACargoTaskSetup>( this, "task setup" );
            // Detaches the outgoing sub-form from change tracking and unbinds its server bridge
            // before wiring the incoming one, so a replaced sub-form no longer marks the form
            // dirty or follows server changes.
            mpropTaskSetup.addListener( ( ObservableValue<? extends ACargoTaskSetup> observable, ACargoTaskSetup oldV, ACargoTaskSetup newV ) ->
            {
                if( oldV != null )
                {
                    oldV.latestChangeTimeProperty().removeListener( getInvalidationListener() );
                    oldV.serverBridgeProperty().unbind();
                }
                // setAll leaves exactly one child in the setup area: the placeholder label when
                // cleared, or the new sub-form.
                getPaneTaskSetup().getChildren().setAll( newV == null ? getLabelTaskNone() : newV );
                if( newV != null )
                {
                    // With no editing model the sub-form gets null; otherwise it gets its own
                    // editable copy.
                    newV.setDataModel( getEditingDataModel() == null ? null : getEditingDataModel().createEditableCopy() );
                    newV.latestChangeTimeProperty().addListener( getInvalidationListener() );
                    // The sub-form's bridge is recomputed on each server change: null with no
                    // server selected, else the bridge of the selected server, cast to
                    // ClientCargoServerModel.
                    newV.serverBridgeProperty().bind( Bindings.createObjectBinding( () -> getComboServer().getValue() == null ? null : ((ClientCargoServerModel) getComboServer().getValue()).getBridge(),
                            getComboServer().valueProperty() ) );
                }
            } );
        }
        return mpropTaskSetup;
    }

    private void updateTaskView()
    {
        boolean fHasTaskInfo = false;
        boolean fHasDestination = false;
        // Clearing first makes the listener detach the previous sub-form even when no case below
        // matches; for example, going from UPDATE_FILE to NONE leaves the placeholder label
        // showing.
        taskSetupProperty().set( null );
        // A null task is treated as NONE, which falls to default and leaves the property null.
        switch( getComboTask().getValue() == null ? CargoTask.NONE : getComboTask().getValue() )
        {
            case ADD_FILE_TO_JOB:
                taskSetupProperty().set( getPaneTaskSetupAddFileToJob() );
                break;
            case ATTACH_FILE_TO_FILE:
                taskSetupProperty().set( getPaneTaskSetupAttachFileToFile() );
                break;
            case CREATE_JOB:
                taskSetupProperty().set( getPaneTaskSetupCreateJob() );
                break;
            case UPDATE_FILE:
                taskSetupProperty().set( getPaneTaskSetupUpdateFile() );
                break;
            case FORCE_UPDATE:
                taskSetupProperty().set( getPaneTaskSetupForceUpdate() );
                break;
            default:
                break;
        }
        // The inherited destination pane is added only when fHasDestination is set; otherwise an
        // existing one is removed from the content and its field cleared.
        if( fHasDestination )
        {
            if( mpnlDestination == null )
            {
                getPaneContent().getChildren().add( getPaneDestination() );
            }
        }
        else
        {
            if( mpnlDestination != null )
            {
                getPaneContent().getChildren().remove( mpnlDestination );
                mpnlDestination = null;
            }
        }
        // The info button's visibility follows fHasTaskInfo, and any open popover is closed
        // because its content belonged to the previous task.
        getButtonTaskInfo().setVisible( fHasTaskInfo );
        getPopTaskInfo().hide();
    }

    /**
     * Writes the server VCID (an empty string when no server is selected) and the task (null when
     * none is selected). The active sub-form then adds its own settings, and the superclass update
     * runs last.
     */
    @Override
    protected void updateToDataModel( AWorkflowActionModel mod )
    {
        ((ActionCargoModel) mod).setCargoServerVCID( getComboServer().getValue() == null ? "" : getComboServer().getValue().getVCID() );
        ((ActionCargoModel) mod).setTask( getComboTask().getValue() );
        if( taskSetupProperty().get() != null )
        {
            taskSetupProperty().get().updateToDataModel( (ActionCargoModel) mod );
        }
        super.updateToDataModel( mod );
    }
}
