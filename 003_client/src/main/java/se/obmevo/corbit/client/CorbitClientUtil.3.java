package se.obmevo.corbit.client;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.css.PseudoClass;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.scene.input.DragEvent;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import org.controlsfx.control.decoration.Decoration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.obmevo.corbit.client.action.ActionListPane;
import se.obmevo.corbit.client.filter.FilterListPane;
import se.obmevo.corbit.client.manager.ClientCargoServerManager;
import se.obmevo.corbit.client.manager.ClientCustomIPTCManager;
import se.obmevo.corbit.client.manager.ClientCustomXMPManager;
import se.obmevo.corbit.client.manager.ClientGAMServerManager;
import se.obmevo.corbit.client.manager.ClientIntegrationManager;
import se.obmevo.corbit.client.workflow.WorkflowImportDialog;
import se.obmevo.corbit.client.workflow.WorkflowTransferWizard;
import se.obmevo.corbit.client.workflow.control.WorkflowMapView;
import se.obmevo.corbit.common.AWComponentModel;
import se.obmevo.corbit.common.DatabaseParameterPlacementType;
import se.obmevo.corbit.common.DatabaseParameterType;
import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.corbit.common.WorkflowSetupModel;
import se.obmevo.corbit.common.cargo.CargoTask;
import se.obmevo.corbit.common.util.CorbitWorkflowMapUtil;
import se.obmevo.core.AVersionModel;
import se.obmevo.database.DatabaseConnectionType;
import se.obmevo.database.DatabaseDestinationType;
import se.obmevo.fx.KeyboardUtil;
import se.obmevo.fx.NavigatorItem;
import se.obmevo.fx.OkCancelListener;
import se.obmevo.fx.PseudoClassDecoration;
import se.obmevo.fx.StageUtil;
import se.obmevo.fx.util.AlertUtil;
import se.obmevo.util.FileUtil;
import se.obmevo.util.StringUtil;
import se.obmevo.util.TextUtil;

/**
 * Static helpers for the client. Each shared manager, pane, image and dialog is created on the
 * first call to its getter and then reused.
 */
public class CorbitClientUtil
{

    /**
     * Set on fields whose compulsory value is missing, through the decoration from
     * getDecorationCompulsory.
     */
    public static final PseudoClass PSEUDO_CLASS_COMPULSORY_VALUE_MISSING	  = PseudoClass.getPseudoClass("compulsory-value-missing");
    /**
     * Highest transfer version this client imports without asking. Files above it need
     * confirmation, and files below 1 are refused.
     */
    public static int			    TRANSFER_VERSION			          = 1;

    private static SimpleDateFormat			mdfStartTime;
    private static ClientIntegrationManager	mmgrExternalTool;
    private static ClientCustomIPTCManager	mmgrCustomizedIPTC;
    private static ClientCustomXMPManager	mmgrCustomizedXMP;
    private static ClientCargoServerManager	mmgrCargoServer;
    private static ClientGAMServerManager	mmgrGAMServer;
    private static FilterListPane	        mpnlFilterList;
    private static ActionListPane	        mpnlActionList;
    private static Image		            mimgDragEmpty;
    private static Stage			        mdlgRestore;

    private static Decoration                                   mdecorationCompulsory;
    private static Map<String,DebugScene>			            mmapDebugScene;

    public static void doImport( final String strFileName, final Document doc, final boolean fPreview ) throws IOException, XPathExpressionException, IllegalArgumentException
    {
        Object                              objResult;
        int                                 iTransferVersion = -1;
        boolean                             fImport;
        TransferType                        type;

        CorbitClient.debug( "Imports " + strFileName );

        iTransferVersion = getDnDTransferVersion( doc );
        fImport          = true;

        // getDnDTransferVersion returns -1 for a missing, non-numeric or unreadable version, so
        // every such file is rejected here.
        if( iTransferVersion < 1 )
        {
            AlertUtil.alert( Alert.AlertType.ERROR,
                             TextUtil.get( "dialogTitleError" ),
                             TextUtil.get( "dndDialogTextNoValidTransferFile", strFileName ) );
            fImport = false;
        }
        else if( iTransferVersion > TRANSFER_VERSION )
        {
            ButtonType                      btnContinue = new ButtonType( TextUtil.get("buttonContinue"), ButtonBar.ButtonData.OK_DONE);
            Optional<ButtonType>            result = AlertUtil.alert( Alert.AlertType.WARNING,
                    TextUtil.get( "dialogTitleWarning" ),
                                                                               TextUtil.get( "dndDialogTextNewerTransferFile", strFileName ),
                                                                               btnContinue,
                                                                               ButtonType.CANCEL );
            
            if( result.get() != btnContinue )
            {
                fImport = false;
            }
            
        }

        if( fImport )
        {
            type = CorbitClientUtil.getDnDTransferType( doc );

            // Only the first navigator item whose transfer type matches handles the file. The loop
            // breaks after it, and an unknown type matches no item.
            for( NavigatorItem item : CorbitClientUtil.getMainPane().getItems() )
            {
                if( ( item instanceof CorbitTransferableNavigatorItem ) && ( ((CorbitTransferableNavigatorItem) item).getTransferType() == type ) )
                {
                    CorbitTransferableNavigatorItem itemTransfer;
                    AVersionModel                   mod;
                    itemTransfer = (CorbitTransferableNavigatorItem) item;
                    CorbitClientUtil.getMainPane().showContent( item );
                    // The component type selects which default model the item creates. The first
                    // child element under setup then fills that model.
                    objResult = StringUtil.getXPathResult( doc.getDocumentElement(), "//corbit-transfer/@component-type", null, XPathConstants.STRING );
                    mod       = (AVersionModel) itemTransfer.createDefaultModel( (String) objResult );
                    objResult = StringUtil.getXPathResult( doc.getDocumentElement(), "//corbit-transfer/setup/*[1]", null, XPathConstants.NODE );
                    mod.setXML( (Element) objResult );

                    if( fImport )
                    {
                        // Only WORKFLOW has import handling. Other matching types end after the
                        // model is filled and the item is shown.
                        switch( type)
                        {
                            case WORKFLOW:
                            {
                                Element                             elWizard;
                                List<AWComponentModel>              lstWC;
                                List<AWComponentModel>              lstWCPreferred;
                                OkCancelListener                    okCancelListener;
                                WorkflowSetupModel                  modWorkflowLocal;
                                Alert                               alert;

                                objResult = StringUtil.getXPathResult( doc.getDocumentElement(), "//corbit-transfer/import-wizard", null, XPathConstants.NODE );
                                elWizard  = (Element) objResult;

                                lstWCPreferred = WorkflowTransferWizard.importMapResources( doc.getDocumentElement() );
                                lstWC          = CorbitWorkflowMapUtil.getMapComponents( ((WorkflowSetupModel) mod).getWorkflowMap(), lstWCPreferred );

                                okCancelListener = new OkCancelListener()
                                {
                                    @Override
                                    public void ocResult( OkCancelListener.BUTTON btn, Object obj )
                                    {
                                        if( btn == OkCancelListener.BUTTON.CANCEL )
                                        {
                                            CorbitClient.debug( "User did cancel the import" );
                                        }
                                        else if( elWizard != null )
                                        {
                                            WorkflowImportDialog.doImport( strFileName, (WorkflowSetupModel) mod, lstWC, doc.getDocumentElement(), fPreview );
                                        }
                                        else
                                        {
                                            if( fPreview == false )
                                            {
                                                // Each component is saved before the workflow
                                                // itself.
                                                for( AWComponentModel modT : lstWC )
                                                {
                                                    CorbitClient.debug("Imported workflow saves individual component '" + modT.getName() + "'");
                                                    saveWorkflowComponentToBackend( modT );
                                                }

                                                CorbitClient.debug( "Saves imported workflow " + mod.toString() );
                                                saveWorkflowToBackend( (WorkflowSetupModel) mod, Long.MAX_VALUE );
                                                notifySuccessfulImport( strFileName );
                                            }
                                            else
                                            {
                                                AlertUtil.notification(
                                                        TextUtil.get( "dialogTitleSuccessfulImport" ),
                                                        TextUtil.get( "dialogTextSuccessfulImportWithougWizardPreview" ) ).
                                                showInformation();
                                            }
                                        }
                                    }
                                };

                                // a preview neither checks for an existing copy nor asks about the components
                                if( !fPreview )
                                {
                                    // The VCID decides whether this workflow already exists
                                    // locally; only a match triggers the duplicate warning.
                                    modWorkflowLocal = CorbitClientUtil.getWorkflowSetupManager().getModelWithVCID( mod.getVCID() );

                                    if( modWorkflowLocal != null )
                                    {

                                        alert = new Alert( Alert.AlertType.WARNING, TextUtil.get( "importedWorkflowExistsConfirmation", modWorkflowLocal.getName() ),
                                                           new ButtonType( TextUtil.get( "continue" ), ButtonBar.ButtonData.OK_DONE ),
                                                           new ButtonType( TextUtil.get( "cancel" ), ButtonBar.ButtonData.CANCEL_CLOSE ) );
                                        alert.setHeaderText( TextUtil.get( "importedWorkflowExists" ) );
                                        alert.setTitle( TextUtil.get( "confirmWorkflowImportDuplicate" ) );
                                        alert.initOwner( StageUtil.getPrimaryStage().getScene().getWindow() );
                                        alert.showAndWait()
                                             .filter( response -> response.getButtonData() == ButtonBar.ButtonData.OK_DONE )
                                             .ifPresent( response -> {
                                                 // Both IDs are replaced only when the user chooses
                                                 // to continue, so the import lands as a separate
                                                 // copy next to the existing local workflow.
                                                 // Cancelling or closing the alert imports nothing.
                                                 mod.setVIID( UUID.randomUUID().toString() );
                                                 mod.setVCID( UUID.randomUUID().toString() );
                                                 checkImportComponentsWithUser( (WorkflowSetupModel) mod, lstWC, StageUtil.getPrimaryStage(), okCancelListener );
                                             } );
                                    }
                                    else
                                    {
                                        checkImportComponentsWithUser( (WorkflowSetupModel) mod, lstWC, StageUtil.getPrimaryStage(), okCancelListener );
                                    }
                                }
                                break;
                            }
                        }
                    }

                    itemTransfer = null;
                    break;
                }
            }
        }
    }

    public static void editWorkflowComponent( IWComponentModel        componentModel )
    {
        if( componentModel != null )
        {
            Stage                                       stage;
            AWorkflowComponentSetupPane<IWComponentModel> pnlSetup;


            AWorkflowComponentSetupPane<IWComponentModel> pnlSetupTmp;

            pnlSetupTmp = (AWorkflowComponentSetupPane<IWComponentModel>) getWComponentManager().getSetupPaneForModel( componentModel );

            // A model without a setup pane, like a null model, opens nothing.
            if( pnlSetupTmp != null )
            {
                pnlSetup = pnlSetupTmp;
                pnlSetup.setDataModel( componentModel );

                // The stage is looked up by the component's VIID.
                stage = StageUtil.getStage( componentModel.getVIID(), true, CorbitClientUtil.createEditScene( componentModel.getVIID(), pnlSetup, null ) );

                if( stage != null )
                {
                    stage.addEventFilter( KeyEvent.ANY, evt -> _lambda$27( evt ) );
                    // The title is recomputed only when the ALT state changes; while ALT is held,
                    // the component's VCID is appended in brackets.
                    stage.titleProperty().bind( Bindings.createStringBinding( () -> {
                        return pnlSetup.windowTitleProperty().get() +
                                ( KeyboardUtil.keyALTPressedProperty().get() ? " [" + componentModel.getVCID() + "]" : "" );
                    }, KeyboardUtil.keyALTPressedProperty() ) );
                    stage.show();
                    stage.toFront();
                }
            }
        }
    }

    public static ActionListPane getActionList()
    {
        if(mpnlActionList == null)
        {
            mpnlActionList =  new ActionListPane();
        }
        return mpnlActionList;
    }
    public static ClientCargoServerManager getCargoServerManager()
    {
        if(mmgrCargoServer == null)
        {
            mmgrCargoServer = new ClientCargoServerManager();
        }
        return mmgrCargoServer;
    }

    /**
     * Central[Point] of the node in map coordinates
     */
    public static Point2D getCenterPointInMap( final Region node )
    {
        Point2D                         point;
        Node                            nodeT;

        // The centre starts in the parent's coordinates and is lifted one parent at a time until a
        // WorkflowMapView is reached, so the result is in that view's local coordinates. Example:
        // a 100x40 node at layout (10,0) directly inside the map view gives (60,20). With no
        // WorkflowMapView above it, the walk runs past the scene root.
        point = node.localToParent( new Point2D( (node.getWidth() / 2), (node.getHeight() / 2) ) );
        nodeT = node.getParent();

        while( (nodeT != null) && !(nodeT instanceof WorkflowMapView) )
        {

            point = nodeT.localToParent( point );
            nodeT = nodeT.getParent();
        }

        nodeT = null;

        return point;
    }

    /**
    * search for css style sheets as resources of this class
    */
    public static String getCSS (String strCSSName)
    {
        URL                             url;
        // A name without a leading slash is resolved relative to this class's package.
        url = CorbitClientUtil.class.getResource(strCSSName);
        return url.toString();
    }

    public static ClientCustomIPTCManager getCustomIPTCManager()
    {
        if(mmgrCustomizedIPTC == null)
        {
            mmgrCustomizedIPTC = new ClientCustomIPTCManager();
        }
        return mmgrCustomizedIPTC;
    }
    public static ClientCustomXMPManager getCustomXMPManager()
    {
        if(mmgrCustomizedXMP == null)
        {
            mmgrCustomizedXMP = new ClientCustomXMPManager();
        }
        return mmgrCustomizedXMP;
    }

    public static SimpleDateFormat getDateFormatStartTime()
    {
        if( mdfStartTime == null )
        {
            // One instance with the default pattern and locale is shared by every caller.
            mdfStartTime = new SimpleDateFormat(  );
        }

        return mdfStartTime;
    }

    public static DebugScene getDebugScene( final String strDebugID, final boolean fOnlyDebugIfVisible )
    {
        DebugScene                      scene;

        // fOnlyDebugIfVisible takes effect only when the scene for this ID is first created. Later
        // calls return the existing scene whatever the flag.
        scene = getDebugSceneMap().get( strDebugID );

        if( scene == null )
        {
            scene = new DebugScene( strDebugID, fOnlyDebugIfVisible );
            getDebugSceneMap().put( strDebugID, scene );
        }

        return scene;
    }

    public static Map<String, DebugScene> getDebugSceneMap()
    {
        if( mmapDebugScene == null )
        {
            mmapDebugScene = new HashMap<String, DebugScene>( );
        }

        return mmapDebugScene;
    }

    private static Decoration getDecorationCompulsory()
    {
        if( mdecorationCompulsory == null )
        {
            // Created once and shared, so every compulsory field uses the same decoration
            // instance.
            mdecorationCompulsory = new PseudoClassDecoration( PSEUDO_CLASS_COMPULSORY_VALUE_MISSING );
        }

        return mdecorationCompulsory;
    }

    private static Stage getDialogRestore( final Window owner )
    {
        // The dialog is built once. The owner passed on later calls is ignored, and initOwner,
        // initModality and initStyle run only here, before the stage is first shown.
        if( mdlgRestore == null )
        {
            mdlgRestore = StageUtil.getStage( "restore",
                                              true,
                                              new AppScene( new AppMenuRoot( CorbitClientUtil.createMenuBarRestore(), CorbitClientUtil.getPaneRestore(), false, false ),
                                                            true ) );
            mdlgRestore.initOwner( owner );
            mdlgRestore.initModality( Modality.WINDOW_MODAL );
            mdlgRestore.initStyle( StageStyle.UTILITY );
            mdlgRestore.setTitle( TextUtil.get( "restoreFromBackup" ) );
        }

        return mdlgRestore;
    }

    private static List<Document> getDnDDocument( final DragEvent evt )
    {
        List<Document>           lst;
        Document                 docTmp;

        lst    = new ArrayList<Document>();
        docTmp = null;

        // With no files on the dragboard the result is an empty list.
        if( evt.getDragboard().hasFiles() )
        {
            for( File file : evt.getDragboard().getFiles() )
            {
                try
                {
                    // A file is accepted only if its name ends in ".xml" (case-sensitive) and one
                    // of its first 5 lines begins exactly with "<corbit-transfer". Leading
                    // whitespace on that line fails the check.
                    if( file.getName().endsWith( ".xml" ) && Files.lines( file.toPath() ).limit( 5 ).anyMatch( text -> text.startsWith( "<corbit-transfer" ) ) )
                    {
                        docTmp = StringUtil.getXMLDocument( FileUtil.readFile( file ) );
                        lst.add( docTmp );
                    }
                }
                catch( IOException e )
                {
                    // just do not add the file because it's content can't be read properly
                }
            }
        }

        docTmp = null;

        return lst;
    }
    private static TransferType getDnDTransferType( final Document doc )
    {
        String              strTransferType;
        TransferType        typeTransfer;

        strTransferType = null;
        typeTransfer    = null;

        try
        {
            // The path starts at the root, so the document element itself must be corbit-transfer.
            // A null document or any failure yields null.
            strTransferType = ( doc == null )
                              ? null
                              : (String) StringUtil.getXPathResult( doc.getDocumentElement(), "/corbit-transfer/@transfer-type", null, XPathConstants.STRING );

            typeTransfer = TransferType.parse( strTransferType );
        }
        catch( Exception e )
        {
            typeTransfer = null;
        }

        return typeTransfer;
    }

    private static int getDnDTransferVersion( final Document doc )
    {
        String              strTransferVersion;
        int                 iVersion;

        strTransferVersion = null;
        iVersion           = -1;

        try
        {
            // Any failure, including a null document or a value that is not an integer, yields -1.
            strTransferVersion = ( doc == null )
                                 ? null
                                 : (String) StringUtil.getXPathResult( doc.getDocumentElement(), "/corbit-transfer/@transfer-version", null, XPathConstants.STRING );
            iVersion           = Integer.parseInt( strTransferVersion );
        }
        catch( Exception e )
        {
            iVersion = -1;
        }

        return iVersion;
    }

    public static Image getEmptyDragImage(){
        if( mimgDragEmpty == null )
        {
            Circle                  circle1 = new Circle(0,0,0);
            circle1.setStroke(Color.TRANSPARENT);
            circle1.setFill(Color.TRANSPARENT);

            SnapshotParameters      param = new SnapshotParameters();

            param.setFill(Color.TRANSPARENT);
            // A zero-sized viewport with transparent fill gives an image that shows nothing while
            // dragging.
            param.setViewport(new Rectangle2D(0,0,0,0));
            // The snapshot runs later on the FX thread, so the first call returns null. Every call
            // made before it runs schedules another snapshot.
            Platform.runLater(()->{
                mimgDragEmpty = circle1.snapshot(param,null);
            });
        }
        return mimgDragEmpty;
    }

    public static ClientIntegrationManager getExternalToolManager()
    {
        if(mmgrExternalTool == null)
        {
            mmgrExternalTool = new ClientIntegrationManager();
        }
        return mmgrExternalTool;
    }

    public static FilterListPane getFilterList()
    {
        if(mpnlFilterList == null)
        {
            mpnlFilterList =  new FilterListPane();
        }
        return mpnlFilterList;
    }
    public static ClientGAMServerManager getGAMServerManager()
    {
        if(mmgrGAMServer == null)
        {
            mmgrGAMServer = new ClientGAMServerManager();
        }
        return mmgrGAMServer;
    }

    // Host part of the given servlet URL
    private static String getHost( final String strServlet ) throws URISyntaxException
    {
        URI                uri;

        // Throws URISyntaxException for a malformed string. A URI without a host part, such as a
        // relative one, gives null.
        uri = new URI( strServlet);

        return uri.getHost();
    }

    public static String getHumanName( final CargoTask item)
    {
        // item must not be null: switching on null throws NullPointerException, unlike the other
        // overloads. Constants not listed return "".
        switch (item)
        {
            case ADD_FILE_TO_JOB:
                return TextUtil.get( "actionType-cargoAddFileToJob" );
            case ATTACH_FILE_TO_FILE:
                return TextUtil.get("actionType-cargoAttachFileToFile");
            case CREATE_JOB:
                return TextUtil.get( "actionType-cargoCreateJob" );
            case FORCE_UPDATE:
                return TextUtil.get( "actionType-cargoForceUpdate");
            case UPDATE_FILE:
                return TextUtil.get( "actionType-cargoUpdateFile" );
        }
        return "";
    }

    public static String getHumanName( final DatabaseDestinationType item )
    {
        if( item != null )
        {

            switch( item )
            {
                case NONE:
                    return TextUtil.get( "none" );

                case SERVICE:
                    return TextUtil.get( "databaseConnectionDestination-service" );

                case SID:
                    return TextUtil.get( "databaseConnectionDestination-sid" );
            }
        }

        return "";
    }

    // Methods to get the string from the enum constants
    public static String getHumanName( final DatabaseConnectionType item )
    {
        if( item != null )
        {
             switch (item)
             {
                 case FILEMAKER:
                     return TextUtil.get("databaseType-filemaker");
                 case MYSQL:
                     return TextUtil.get("databaseType-mysql");
                 case NONE:
                     return TextUtil.get("none");
                 case MSSQL:
                     return TextUtil.get("databaseType-mssql");
                 case SQLSERVER:
                     return TextUtil.get("databaseType-sqlserver");
                 case ORACLE:
                     return TextUtil.get("databaseType-oracle");
                 case POSTGRESQL:
                     return TextUtil.get("databaseType-postgresql");
             }
        }

        return "";
    }

    public static String getHumanName( final DatabaseParameterType item)
    {
        if( item != null )
        {
            switch ( item )
            {
                case INPUT:
                return TextUtil.get("databaseParameterType-input");
				case INPUT_OUTPUT:
					return TextUtil.get("databaseParameterType-inputOutput");
				// NONE maps to an empty string here, whereas the destination and connection
				// overloads show the "none" text.
				case NONE:
					return "";

                case OUTPUT:
                    return TextUtil.get("databaseParameterType-output");
            }
        }

        return "";
    }
    public static String getHumanName( final DatabaseParameterPlacementType item)
    {
        if( item != null )
        {
            switch (item)
            {
                case INDEX:
                    return TextUtil.get("databaseParameterPlacement-index");
                case KEY:
                    return TextUtil.get("databaseParameterPlacement-key");
                // NONE shows as an empty string, the same as a null item.
                case NONE:
                    return "";
            }
        }

        return "";
    }

    
}
