/*
 * Builds the setup form for a copy action, with name and description, source and destination
 * panes, and an advanced grid of three toggles. The toggles cover ignoring a copy when source and
 * destination are the same, creating a symbolic link and setting a new modification time.
 * dataModelChanged loads the toggles from an ActionCopyModel, updateToDataModel writes them back,
 * and each toggle change notifies the inherited invalidation listener. The default action name is
 * built from the destination currently entered in the UI.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import java.util.Arrays;
import java.util.List;

import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

import se.obmevo.DestinationModel;
import se.obmevo.corbit.client.workflowcomponent.action.ClientActionCopyModel;
import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.wcomponent.action.ActionCopyModel;
import se.obmevo.fx.BToggleSwitch;
import se.obmevo.util.TextUtil;

public class ActionCopyPane
    extends AActionSetupPane
{
    private BToggleSwitch mchbCreateLink;
    private BToggleSwitch mchbIgnoreIfDestinationIsSame;
    private BToggleSwitch mchbSetNewModificationTime;

    public ActionCopyPane()
    {
        super();
        // Opens with the destination section expanded.
        getPaneDestination().setExpanded( true );
    }

    @Override
    protected GridPane createAdvancedContent()
    {
        // The toggles sit in one column, one per row; iRow increments after each add, giving rows
        // 0, 1 and 2.
        GridPane pnl = new GridPane();
        pnl.setHgap( 13.0 );
        pnl.setVgap( 8.0 );
        int iRow = 0;
        pnl.add( getToggleIgnoreIfDestinationIsSame(), 0, iRow++, 1, 1 );
        pnl.add( getToggleCreateLink(), 0, iRow++, 1, 1 );
        pnl.add( getToggleSetNewModificationTime(), 0, iRow++, 1, 1 );
        return pnl;
    }

    @Override
    public AWorkflowActionModel createModel()
    {
        return new ClientActionCopyModel();
    }

    @Override
    protected void dataModelChanged( AWorkflowActionModel mod )
    {
        // Loads each toggle from the matching model flag before the superclass handles the rest of
        // the model.
        getToggleCreateLink().setSelected( ((ActionCopyModel) mod).isCreatingLink() );
        getToggleIgnoreIfDestinationIsSame().setSelected( ((ActionCopyModel) mod).isIgnoreIfSame() );
        getToggleSetNewModificationTime().setSelected( ((ActionCopyModel) mod).isSetModificationTime() );
        super.dataModelChanged( mod );
    }

    @Override
    protected void fillContent( Pane pnlContent )
    {
        pnlContent.getChildren().addAll( getNameAndDescription(), getPaneSource(), getPaneDestination(), getPaneAdvancedContainer() );
    }

    /**
     * Builds the localized copyTo text, a space, the root folder, then "/" plus the routing
     * folder. For example, root "out" and routing "a" give text + " out/a". Empty root with
     * routing "a" gives text + " /a", and a null destination gives the text followed by a single
     * space.
     */
    private String getDefaultName( DestinationModel dest )
    {
        String strName =
                new StringBuilder( TextUtil.get( "copyTo" ) ).append( " " ).append( dest == null || dest.getRootFolder().length() == 0 ? "" : dest.getRootFolder() ).append(
                        dest == null || dest.getRoutingFolder().length() == 0 ? "" : new StringBuilder( "/" ).append( dest.getRoutingFolder() ).toString() ).toString();
        return strName;
    }

    @Override
    protected String getDefaultNameFromUI()
    {
        // Derived from the destination as currently entered in the pane, not from the saved model.
        return getDefaultName( getPaneDestination().getDestinationFromUI() );
    }

    @Override
    public List<String> getSupportedClassIDs()
    {
        return Arrays.asList( "system.action.copy" );
    }

    public BToggleSwitch getToggleCreateLink()
    {
        if( mchbCreateLink == null )
        {
            mchbCreateLink = new BToggleSwitch();
            mchbCreateLink.setText( TextUtil.get( "createSymbolicLink" ) );
            // Each toggle change notifies the inherited invalidation listener, the same as the
            // other two toggles.
            mchbCreateLink.selectedProperty().addListener( getInvalidationListener() );
        }
        return mchbCreateLink;
    }

    public BToggleSwitch getToggleIgnoreIfDestinationIsSame()
    {
        if( mchbIgnoreIfDestinationIsSame == null )
        {
            mchbIgnoreIfDestinationIsSame = new BToggleSwitch();
            mchbIgnoreIfDestinationIsSame.setText( TextUtil.get( "ignoreIfSourceAndDestinationAreSame" ) );
            mchbIgnoreIfDestinationIsSame.selectedProperty().addListener( getInvalidationListener() );
        }
        return mchbIgnoreIfDestinationIsSame;
    }

    public BToggleSwitch getToggleSetNewModificationTime()
    {
        if( mchbSetNewModificationTime == null )
        {
            mchbSetNewModificationTime = new BToggleSwitch();
            mchbSetNewModificationTime.setText( TextUtil.get( "setNewModificationTime" ) );
            mchbSetNewModificationTime.selectedProperty().addListener( getInvalidationListener() );
        }
        return mchbSetNewModificationTime;
    }

    /**
     * Copies the three toggle states into the model before the superclass update runs.
     */
    @Override
    protected void updateToDataModel( AWorkflowActionModel mod )
    {
        ((ActionCopyModel) mod).setCreateLink( getToggleCreateLink().isSelected() );
        ((ActionCopyModel) mod).setIgnoreIfSame( getToggleIgnoreIfDestinationIsSame().isSelected() );
        ((ActionCopyModel) mod).setModificationTime( getToggleSetNewModificationTime().isSelected() );
        super.updateToDataModel( mod );
    }
}
