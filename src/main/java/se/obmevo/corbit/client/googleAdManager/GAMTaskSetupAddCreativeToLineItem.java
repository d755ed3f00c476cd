/*
 * Edits the setup of a task that adds a creative to a line item: the line item ID, two preview URL
 * fields with macro support, an activate-type choice, a creative-type choice and a sub-pane that
 * depends on the creative type. dataModelChanged reads the task XML from the model into a fresh
 * task and copies its values into the controls. updateTask writes the controls back into a task
 * and lets the current creative-type pane add its own fields. Picking a creative type swaps the
 * sub-pane shown in a scroll pane. Every control, and whichever sub-pane is active, reports edits
 * through the inherited invalidation listener.
 */
package se.obmevo.corbit.client.googleAdManager;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.common.googleAdManager.GAMCreativeType;
import se.obmevo.corbit.common.googleAdManager.GAMLineItemActivateType;
import se.obmevo.corbit.common.googleAdManager.GAMTaskAddCreativeToLineItem;
import se.obmevo.corbit.common.googleAdManager.GAMTaskGeneralModel;
import se.obmevo.corbit.common.wcomponent.action.ActionGAMModel;
import se.obmevo.fx.control.MacroTextField;
import se.obmevo.util.TextUtil;

public class GAMTaskSetupAddCreativeToLineItem extends AGAMTaskSetupPane
{
    /**
     * Controls are created lazily by their getters, so these fields stay null until first use;
     * always go through the getters.
     */
    private Label mlblPreviewURLSite;
    private MacroTextField mtfPreviewURLSite;
    
    private Label mlblPreviewURLBucketKey;
    private MacroTextField mtfPreviewURLBucketKey;
    
    private GAMLineItemActivateTypeComboBox mcmbActivateType;
    private GAMCreativeTypeComboBox mcmbCreativeType;
    
    private ScrollPane mpnlCreativeTypeSetup;
    private Label mlblCreativeTypeNone;
    /**
     * Holds the creative-type pane being edited, or null when no type or NONE is chosen.
     */
    private ObjectProperty<AGAMCreativeTypeSetupPane> mpropCreativeTypeSetup;
    
    private GAMCreativeTypeImageSetupPane mpnlCreativeTypeSetupImage;
    
    public GAMTaskSetupAddCreativeToLineItem()
    {
        super();
    }
    
    
    /**
     * Clearing the creative-type selection makes its value null, which fires
     * updateCreativeTypeView; that sets the setup pane to null and shows the "none selected"
     * label.
     */
    @Override
    protected void clearImpl()
    {
        getComboActivateType().setValue( GAMLineItemActivateType.DO_NOT_CHANGE );
        getComboCreativeType().getSelectionModel().clearSelection();
        super.clearImpl();
    }
    
    @Override
    protected GAMTaskAddCreativeToLineItem createTask()
    {
        return( new GAMTaskAddCreativeToLineItem() );
    }
    /**
     * The listener moves the invalidation listener from the old pane to the new one, so only the
     * pane on screen reports changes. A null pane puts the "none selected" label in the scroll
     * pane instead.
     */
    private ObjectProperty<AGAMCreativeTypeSetupPane> creativeTypeSetupProperty()
    {
        if( mpropCreativeTypeSetup == null )
        {
            mpropCreativeTypeSetup = new SimpleObjectProperty<>( this, "creative type setup" );
            mpropCreativeTypeSetup.addListener( (obs,ov,nv) -> 
            {
                if( ov != null )
                {
                    ov.latestChangeTimeProperty().removeListener( getInvalidationListener() );
                }
                if( nv != null )
                {
                    getPaneCreativeTypeSetup().setContent( nv );
                    nv.latestChangeTimeProperty().addListener( getInvalidationListener() );
                     
                }
                else
                {
                    getPaneCreativeTypeSetup().setContent( getLabelCreativeTypeNone() );
                }
            });
        }
        return( mpropCreativeTypeSetup );
    }
    /**
     * With a null model the text fields are set to "", but both combos take the default values of
     * a freshly created task.
     */
    @Override
    public void dataModelChanged( ActionGAMModel mod )
    {
        super.dataModelChanged( mod );
        
        GAMTaskAddCreativeToLineItem task = createTask();
        if( mod != null )
        {
            task.setXML( mod.getGAMTaskSetup() );
        }
        
        getTextFieldPreviewURLSite().setText( ( mod == null ) ? "" : task.getPreviewURLSite() );
        getTextFieldPreviewURLBucketKey().setText( ( mod == null ) ? "" : task.getPreviewURLBucketKey() );
        
        getComboActivateType().setValue( task.getActivateType() );
        // This must come before the pane check below: a changed creative type fires
        // updateCreativeTypeView, which installs the matching pane. The check then sees the new
        // pane, which receives an editable copy of the task.
        getComboCreativeType().setValue( task.getCreativeType() );
        if( creativeTypeSetupProperty().get() != null )
        {
            creativeTypeSetupProperty().get().setDataModel( task.createEditableCopy() );
        }
        
        task = null;
    }


    /**
     * The value listener reports every activate-type change as an edit.
     */
    private GAMLineItemActivateTypeComboBox getComboActivateType()
    {
        if( mcmbActivateType == null )
        {
            mcmbActivateType = new GAMLineItemActivateTypeComboBox();
            mcmbActivateType.valueProperty().addListener( getInvalidationListener() );
        }
        return( mcmbActivateType );
    }
    /**
     * Two listeners are added: one reports the change as an edit, the other swaps the
     * creative-type pane to match the new value.
     */
    private GAMCreativeTypeComboBox getComboCreativeType()
    {
        if( mcmbCreativeType == null )
        {
            mcmbCreativeType = new GAMCreativeTypeComboBox();
            mcmbCreativeType.valueProperty().addListener( getInvalidationListener() );
            mcmbCreativeType.valueProperty().addListener( (obs,ov,nv) ->
            {
                updateCreativeTypeView();
            });
        }
        return( mcmbCreativeType );
    }
    protected Label getLabelCreativeTypeNone()
    {
        if( mlblCreativeTypeNone == null )
        {
            mlblCreativeTypeNone = new Label( TextUtil.get( "noCreativeTypeSelected" ) );
            mlblCreativeTypeNone.getStyleClass().add( "empty-content-information-label" );
        }
        return( mlblCreativeTypeNone );
    }
    private Label getLabelPreviewURLBucketKey()
    {
        if( mlblPreviewURLBucketKey == null )
        {
            mlblPreviewURLBucketKey = new Label( TextUtil.get( "previewURLBucketKey" ) );
        }
        return( mlblPreviewURLBucketKey );
    }
    private Label getLabelPreviewURLSite()
    {
        if( mlblPreviewURLSite == null )
        {
            mlblPreviewURLSite = new Label( TextUtil.get( "previewURLSite" ) );
        }
        return( mlblPreviewURLSite );
    }
    private ScrollPane getPaneCreativeTypeSetup()
    {
        if( mpnlCreativeTypeSetup == null )
        {
            mpnlCreativeTypeSetup = new ScrollPane();
            mpnlCreativeTypeSetup.setFitToWidth( true );
            mpnlCreativeTypeSetup.setFitToHeight( true );
            mpnlCreativeTypeSetup.setMaxSize( Double.MAX_VALUE, Double.MAX_VALUE );
            mpnlCreativeTypeSetup.getStyleClass().add( "creative-type-setup-container" );
        }
        return( mpnlCreativeTypeSetup );
    }
    private GAMCreativeTypeImageSetupPane getPaneCreativeTypeSetupImage()
    {
        if( mpnlCreativeTypeSetupImage == null )
        {
            mpnlCreativeTypeSetupImage = new GAMCreativeTypeImageSetupPane();
        }
        return( mpnlCreativeTypeSetupImage );
    }
    /**
     * Grows to the full column width, offers the full macro list and reports each text change as
     * an edit.
     */
    private MacroTextField getTextFieldPreviewURLBucketKey()
    {
        if( mtfPreviewURLBucketKey == null )
        {
            mtfPreviewURLBucketKey = new MacroTextField( CorbitClientUtil.getMacroListFull() );
            mtfPreviewURLBucketKey.setMaxWidth( Double.MAX_VALUE );
            mtfPreviewURLBucketKey.textProperty().addListener( getInvalidationListener() );
        }
        return( mtfPreviewURLBucketKey );
    }
    private MacroTextField getTextFieldPreviewURLSite()
    {
        if( mtfPreviewURLSite == null )
        {
            mtfPreviewURLSite = new MacroTextField( CorbitClientUtil.getMacroListFull() );
            mtfPreviewURLSite.setMaxWidth( Double.MAX_VALUE );
            mtfPreviewURLSite.textProperty().addListener( getInvalidationListener() );
        }
        return( mtfPreviewURLSite );
    }
    /**
     * Starting at row r, the line item ID goes in row r, the site field in r+1 and the bucket key
     * in r+2. Then the activate combo (r+3), the creative-type combo (r+4) and the setup scroll
     * pane (r+5) each span both columns. Each iRow++ is post-increment, so the label and its field
     * share a row.
     */
    @Override
    protected void updateContentImpl( GridPane pnl, int iRow )
    {
        pnl.add( getLabelLineItemID(), 0, iRow, 1, 1 );
        pnl.add( getTextFieldLineItemID(), 1, iRow++, 1, 1 );
        GridPane.setHgrow( getTextFieldLineItemID(), Priority.ALWAYS );
        GridPane.setFillWidth( getTextFieldLineItemID(), true );
        pnl.add( getLabelPreviewURLSite(), 0, iRow, 1, 1 );
        pnl.add( getTextFieldPreviewURLSite(), 1, iRow++, 1, 1 );
        GridPane.setHgrow( getTextFieldPreviewURLSite(), Priority.ALWAYS );
        GridPane.setFillWidth( getTextFieldPreviewURLSite(), true );
        pnl.add( getLabelPreviewURLBucketKey(), 0, iRow, 1, 1 );
        pnl.add( getTextFieldPreviewURLBucketKey(), 1, iRow++, 1, 1 );
        GridPane.setHgrow( getTextFieldPreviewURLBucketKey(), Priority.ALWAYS );
        GridPane.setFillWidth( getTextFieldPreviewURLBucketKey(), true );
        
        pnl.add( getComboActivateType(), 0, iRow++, 2, 1 );
        pnl.add( getComboCreativeType(), 0, iRow++, 2, 1 );
        pnl.add( getPaneCreativeTypeSetup(), 0, iRow++, 2, 1 );
        GridPane.setHgrow( getPaneCreativeTypeSetup(), Priority.ALWAYS );
        GridPane.setFillWidth( getPaneCreativeTypeSetup(), true );
    }
    private void updateCreativeTypeView()
    {
        // Switching on a null enum throws NullPointerException, so a null selection is mapped to
        // NONE first.
        switch( ( getComboCreativeType().getValue() == null ) ? GAMCreativeType.NONE : getComboCreativeType().getValue() )
        {
            case NONE:
            {
                creativeTypeSetupProperty().set( null );
                break;
            }
            case IMAGE:
            {
                creativeTypeSetupProperty().set( getPaneCreativeTypeSetupImage() );
                break;
            }
            // Types with no case here leave whatever pane is already installed.
            default:
            {
                break;
            }
        }
    }
    /**
     * The base task fields are written first, then this task's fields. The task must be a
     * GAMTaskAddCreativeToLineItem, as createTask builds, or the casts throw ClassCastException.
     */
    @Override
    protected void updateTask( GAMTaskGeneralModel task )
    {
        super.updateTask( task );
        ((GAMTaskAddCreativeToLineItem)task).setPreviewURLSite( getTextFieldPreviewURLSite().getText() );
        ((GAMTaskAddCreativeToLineItem)task).setPreviewURLBucketKey( getTextFieldPreviewURLBucketKey().getText() );
        
        ((GAMTaskAddCreativeToLineItem)task).setActivateType( getComboActivateType().getValue() );
        ((GAMTaskAddCreativeToLineItem)task).setCreativeType( getComboCreativeType().getValue() );
        
        // The active creative-type pane writes its own settings into the same task; with no pane,
        // nothing beyond the fields above is written.
        if( creativeTypeSetupProperty().get() != null )
        {
            creativeTypeSetupProperty().get().updateToDataModel( (GAMTaskAddCreativeToLineItem)task );
        }
    }
}
