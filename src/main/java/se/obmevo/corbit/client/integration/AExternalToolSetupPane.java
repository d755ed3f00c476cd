/*
 * A card that shows one external tool: its logo, name, version with a status icon, a status line
 * and an edit button. The edit button opens a detached PopOver where the executable path can be
 * changed. Setting the tool property calls toolSet, which moves the "version" and "status"
 * property-change listeners from the old tool to the new one and refills the card. Version changes
 * go through updateVersion, which applies them on the JavaFX thread. Edits to the executable field
 * are written back to the tool and queued for saving, but only while the inherited invalidation
 * listener is enabled. Subclasses can supply a different setup pane by overriding createPaneSetup.
 */
package se.obmevo.corbit.client.integration;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.css.PseudoClass;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.controlsfx.control.PopOver;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.external.IExternalTool;
import se.obmevo.fx.AChangePane;
import se.obmevo.fx.control.BrowseTextField;
import se.obmevo.fx.LFXUtil;
import se.obmevo.fx.RoundButton;
import se.obmevo.fx.util.FXIconUtil;
import se.obmevo.util.TextUtil;

public abstract class AExternalToolSetupPane<T extends IExternalTool> extends AChangePane
{
    /*
     * Fields
     */
    private static final PseudoClass PSEUDO_CLASS_UNAVAILABLE = PseudoClass.getPseudoClass( "unavailable" );
    
    /**
     * These listeners are created once and reused, so the same instance passed to
     * addPropertyChangeListener can later be removed from the old tool.
     */
    private PropertyChangeListener mlistenerVersion;
    private PropertyChangeListener mlistenerStatus;
    private ChangeListener<String> mlistenerExePath;
    
    /**
     * Created lazily by toolProperty; its listener drives toolSet.
     */
    private ObjectProperty<T> mpropTool;
    
    private HBox mpnlMainContent;
    // Sub divided
    private StackPane mpnlLogo;
    private ImageView mimgLogo;
    private VBox mpnlSubContent;
    private Label mlblName;
    private Label mlblVersion;
    private StackPane mpnlVersionGraphic;
    private Label mlblStatus;
    private RoundButton mbtnSetup;
    
    /**
     * Created on first edit; its title stays bound to the current tool's name.
     */
    private PopOver mpopSetup;
    private Pane mpnlSetup;
    // Setup pane
    private BrowseTextField mtfSetupExecutable;
    
    
    /**
     * Adding the main pane builds the whole card through the lazy getters, so every display
     * control exists once construction ends.
     */
    public AExternalToolSetupPane()
    {
        super();
        
        getStyleClass().add( "integration-item-container" );
        
        getChildren().add( getPaneMain() );
    }
    
    
    /**
     * Clearing the executable field fires its text listener, which writes an empty path to the
     * tool only if the invalidation listener is enabled.
     */
    protected void clearImpl()
    {
        getImageLogo().setImage( null );
        getLabelName().setText( "" );
        getLabelStatus().setText( "" );
        getLabelVersion().setText( "" );
        getTextFieldSetupExecutable().clear();
    }
    /**
     * Called once, through getPaneSetup; an override replaces the whole popover content, and the
     * executable field is included only if the override adds it.
     */
    protected Pane createPaneSetup()
    {
        HBox pnl = new HBox();
        pnl.setAlignment( Pos.CENTER_LEFT );
        
        Label lblSetupExecutable = new Label( TextUtil.get( "integrationSetupExecutable" ) );
        pnl.getChildren().add( lblSetupExecutable );
        
        pnl.getChildren().add( getTextFieldSetupExecutable() );
        return( pnl );
    }
    /**
     * Needs a tool to be set, since the path is read from getTool() first. The popover is anchored
     * at the edit button and then detached, so it floats free of the button.
     */
    protected void editSetup()
    {
        getTextFieldSetupExecutable().setText( getTool().getExecutablePath() );
        getTextFieldSetupExecutable().positionCaret( getTextFieldSetupExecutable().getText().length() );
        
        getPopOverSetup().show( getButtonEdit() );
        getPopOverSetup().detach();
    }
    protected RoundButton getButtonEdit()
    {
        if( mbtnSetup == null )
        {
            mbtnSetup = new RoundButton( 22 );
            mbtnSetup.setGraphic( LFXUtil.createCircleIconPane( 16, "edit" ) );
            mbtnSetup.setOnMouseClicked( e -> editSetup() );
        }
        return( mbtnSetup );
    }
    /**
     * With the ratio kept, the image is scaled to fit inside 64 by 64: a 128 by 64 source is shown
     * as 64 by 32.
     */
    protected ImageView getImageLogo()
    {
        if( mimgLogo == null )
        {
            mimgLogo = new ImageView();
            mimgLogo.setPreserveRatio( true );
            mimgLogo.setFitWidth( 64 );
            mimgLogo.setFitHeight( 64 );
            mimgLogo.getStyleClass().add( "integration-logo" );
        }
        return( mimgLogo );
    }
    protected Label getLabelName()
    {
        if( mlblName == null )
        {
            mlblName = new Label();
            mlblName.getStyleClass().add( "integration-name" );
        }
        return( mlblName );
    }
    protected Label getLabelStatus()
    {
        if( mlblStatus == null )
        {
            mlblStatus = new Label();
            mlblStatus.getStyleClass().add( "integration-status" );
        }
        return( mlblStatus );
    }
    protected Label getLabelVersion()
    {
        if( mlblVersion == null )
        {
            mlblVersion = new Label();
            mlblVersion.getStyleClass().add( "integration-version" );
            mlblVersion.setGraphic( getPaneVersionGraphic() );
        }
        return( mlblVersion );
    }
    
    /**
     * Copies a new path into the executable field and moves the caret to the end of the text.
     */
    protected ChangeListener<String> getListenerExePath()
    {
        if( mlistenerExePath == null )
        {
            mlistenerExePath = new ChangeListener<String>()
            {
                public void changed( ObservableValue<? extends String> observable, String oldValue, String newValue )
                {
                    getTextFieldSetupExecutable().setText( newValue );
                    getTextFieldSetupExecutable().positionCaret( getTextFieldSetupExecutable().getText().length() );
                }
            };
        }
        return( mlistenerExePath );
    }
    /**
     * A null new status is shown as an empty label rather than the text "null".
     */
    protected PropertyChangeListener getListenerStatus()
    {
        if( mlistenerStatus == null )
        {
            mlistenerStatus = new PropertyChangeListener()
            {
                public void propertyChange( PropertyChangeEvent evt )
                {
                    getLabelStatus().setText( ( evt.getNewValue() == null ) ? "" : evt.getNewValue().toString() );
                }
            };
        }
        return( mlistenerStatus );
    }
    /**
     * Each new version value is passed as a string to updateVersion, which applies it on the
     * JavaFX thread.
     */
    protected PropertyChangeListener getListenerVersion()
    {
        if( mlistenerVersion == null )
        {
            mlistenerVersion = new PropertyChangeListener()
            {
                public void propertyChange( PropertyChangeEvent evt )
                {
                    updateVersion( evt.getNewValue().toString() );
                }
            };
        }
        return( mlistenerVersion );
    }
    protected StackPane getPaneLogo()
    {
        if( mpnlLogo == null )
        {
            mpnlLogo = new StackPane();
            mpnlLogo.getStyleClass().add( "integration-logo-container" );
            mpnlLogo.getChildren().add( getImageLogo() );
        }
        return( mpnlLogo );
    }
    /**
     * The sub pane gets all spare width, so the edit button, the last child, is pushed to the
     * right edge.
     */
    protected HBox getPaneMain()
    {
        if( mpnlMainContent == null )
        {
            mpnlMainContent = new HBox();
            mpnlMainContent.getStyleClass().add( "integration-item-content" );
            
            mpnlMainContent.getChildren().add( getPaneLogo() );
            mpnlMainContent.getChildren().add( getPaneSub() );
            mpnlMainContent.getChildren().add( getButtonEdit() );
            
            HBox.setHgrow( getPaneSub(), Priority.ALWAYS );
        }
        return( mpnlMainContent );
    }
    /**
     * The style class is added to whatever createPaneSetup returns, including a subclass's pane.
     */
    protected Pane getPaneSetup()
    {
        if( mpnlSetup == null )
        {
            mpnlSetup = createPaneSetup();
            mpnlSetup.getStyleClass().add( "integration-setup-container" );
        }
        return( mpnlSetup );
    }
    protected VBox getPaneSub()
    {
        if( mpnlSubContent == null )
        {
            mpnlSubContent = new VBox();
            mpnlSubContent.getStyleClass().add( "integration-item-sub-content" );
            
            mpnlSubContent.getChildren().add( getLabelName() );
            mpnlSubContent.getChildren().add( getLabelVersion() );
            mpnlSubContent.getChildren().add( getLabelStatus() );
        }
        return( mpnlSubContent );
    }
    /**
     * Starts with the "empty" icon and hidden; updateVersion shows it once a non-empty version
     * arrives.
     */
    protected StackPane getPaneVersionGraphic()
    {
        if( mpnlVersionGraphic == null )
        {
            mpnlVersionGraphic = LFXUtil.createCircleIconPane( 16, "icon-bordered" );
            LFXUtil.resetIconPane( mpnlVersionGraphic, "empty" );
            mpnlVersionGraphic.setVisible( false );
        }
        return( mpnlVersionGraphic );
    }
    private PopOver getPopOverSetup()
    {
        if( mpopSetup == null )
        {
            mpopSetup = LFXUtil.createPopOver( true );
            mpopSetup.setAutoHide( true );
            // The binding depends on toolProperty, so the title is recomputed whenever the tool
            // changes.
            mpopSetup.titleProperty().bind( Bindings.createStringBinding( () -> { return( getTool().getExternalToolName() ); }, toolProperty() ) );
            mpopSetup.setContentNode( getPaneSetup() );
        }
        return( mpopSetup );
    }
    protected BrowseTextField getTextFieldSetupExecutable()
    {
        if( mtfSetupExecutable == null )
        {
            mtfSetupExecutable = new BrowseTextField( TextUtil.get( "browseIntegrationExecutable" ) );
            mtfSetupExecutable.setFileSelector( true );
            mtfSetupExecutable.setPrefColumnCount( 45 );
            mtfSetupExecutable.setPromptText( TextUtil.get( "prompt-integrationSetupExecutable" ) );
            mtfSetupExecutable.setTooltip( new Tooltip( mtfSetupExecutable.getPromptText() ) );
            // When the invalidation listener is disabled, setting the text only changes the
            // display; the tool and the save queue are not touched.
            mtfSetupExecutable.textProperty().addListener( (obs,ov,nv) -> 
            {
                if( getInvalidationListener().isEnabled() )
                {
                    getTool().setUserExecutablePath( nv );
                    CorbitClientUtil.addForSave( getTool() );
                }
            });
        }
        return( mtfSetupExecutable );
    }
    public T getTool()
    {
        return( toolProperty().get() );
    }
    /**
     * Takes any IExternalTool; the cast to T is unchecked at runtime because of erasure.
     */
    public void setTool( IExternalTool tool )
    {
        toolProperty().set( (T)tool );
    }
    /**
     * A JavaFX change listener fires only when the new value differs from the old one, so setting
     * the same tool again does not rerun toolSet.
     */
    public ObjectProperty<T> toolProperty()
    {
        if( mpropTool == null )
        {
            mpropTool = new SimpleObjectProperty<>( this, "tool" );
            mpropTool.addListener( (obs,ov,nv) ->
            {
                toolSet( ov, nv );
            });
        }
        return( mpropTool );
    }
    /**
     * Listeners are removed from the old tool first, so its later events no longer touch this
     * card. The card is then cleared, refilled from the new tool, and listeners are attached to
     * it.
     */
    protected void toolSet( T oldTool, T tool )
    {
        if( oldTool != null )
        {
            oldTool.removePropertyChangeListener( "version", getListenerVersion() );
            oldTool.removePropertyChangeListener( "status", getListenerStatus() );
        }
        clear();
        // Calling setText on a bound text property throws, so both properties are unbound before
        // being filled.
        getLabelStatus().textProperty().unbind();
        getTextFieldSetupExecutable().textProperty().unbind();
        if( tool != null )
        {
            // This fires the field's text listener, which may write the same path back to the tool
            // and queue it for saving.
            getTextFieldSetupExecutable().setText( tool.getExecutablePath() );
            // The logo image key is built from the tool's ID, so each tool ID needs a matching
            // "integration-logo-" image.
            getImageLogo().setImage( FXIconUtil.getImage( "integration-logo-" + tool.getExternalToolID() ) );
            getLabelName().setText( tool.getExternalToolName() );
        }
        if( tool != null )
        {
            tool.addPropertyChangeListener( "version", getListenerVersion() );
            tool.addPropertyChangeListener( "status", getListenerStatus() );
        }
        // With no tool, null is passed, which clears the version label and hides its icon.
        updateVersion( ( tool == null ) ? null : tool.getVersion() );
    }
    /**
     * The body is deferred with Platform.runLater, so callers on any thread are safe to use and
     * the update lands after the current event has been handled.
     */
    private void updateVersion( String strVersion )
    {
        Platform.runLater( () -> 
        {
        	// "[]" marks a tool that was not found: the not-found text is shown, with the
        	// unavailable pseudo-class and the error icon. An empty string gets the empty icon,
        	// which is hidden. A null value clears the label and hides the icon. Any other value
        	// is shown after the version text with the ok icon.
        	getLabelVersion().setText( ( strVersion == null ) ? "" : ( "[]".equals( strVersion ) ) ? TextUtil.get( "integrationToolNotFound" ) : ( TextUtil.get( "version" ) + " " + strVersion ) );
            // Toggles the "unavailable" pseudo-class on the whole card, so stylesheets can mark a
            // tool that was not found.
            pseudoClassStateChanged( PSEUDO_CLASS_UNAVAILABLE, "[]".equals( strVersion ) );
            LFXUtil.resetIconPane
            ( 
                getPaneVersionGraphic(), 
                ( strVersion == null || "".equals( strVersion ) ) ? "empty" : ( "[]".equals( strVersion ) ) ? "error" : "ok" 
            );
            // Hidden for a null or empty version, and shown for "[]" as well as for real versions.
            getPaneVersionGraphic().setVisible( !( strVersion == null || "".equals( strVersion ) ) );
        });
    }
}
