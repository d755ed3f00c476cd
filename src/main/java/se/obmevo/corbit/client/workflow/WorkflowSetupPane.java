/*
 * Hosts the editor for a workflow setup: a name field, a collapsible tab area for description,
 * buckets and advanced settings, and a workflow map below. dataModelChanged spreads a
 * WorkflowSetupModel over the child panes and updateToDataModel gathers the values back, with the
 * advanced pane doing its own conversion. Every child pane's change time feeds the inherited
 * invalidation listener, so an edit anywhere marks the whole setup as changed. The tab area works
 * through a ToggleGroup and a TitledPane: selecting a button collapses the pane if it is open, the
 * expansion listener then swaps the content, and a deferred call re-expands it when there is
 * content to show.
 */
package se.obmevo.corbit.client.workflow;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import se.obmevo.bucket.BucketString;
import se.obmevo.corbit.client.ACorbitTransferableSetupPane;
import se.obmevo.corbit.client.BucketListPane;
import se.obmevo.corbit.client.BucketRow;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.WorkflowMapPane;
import se.obmevo.corbit.common.BucketModel;
import se.obmevo.corbit.common.LiveWorkflowModel;
import se.obmevo.corbit.common.WorkflowBucketModel;
import se.obmevo.corbit.common.WorkflowSetupModel;
import se.obmevo.util.TextUtil;

public class WorkflowSetupPane extends ACorbitTransferableSetupPane< WorkflowSetupModel >
{
        private VBox                mpnlContent;

        private WorkflowMapPane     mpnlWorkflowMap;

        private BucketListPane      mpnlBucket;
        private WorkflowSetupAdvancedPane  mpnlAdvanced;

        /**
         * Upper area: the name input above the tab container.
         */
        private VBox                mpnlOtherSetup;

        /**
         * Keeps the three tab buttons exclusive, so at most one tab is selected; its listener
         * drives the tab switching.
         */
        private ToggleGroup         mgrpTab;
        private ToggleButton        mtbtnDescription;
        private ToggleButton        mtbtnBucket;
        private ToggleButton        mtbtnAdvanced;
        /**
         * Collapsible tab area whose content updateTabContent replaces to match the selected
         * button.
         */
        private TitledPane          mpnlTabContainer;




        public WorkflowSetupPane()
        {
            getChildren().add( getPaneContent() );
            // The window title follows the name field as it is edited.
            windowTitleProperty().bind( getNameAndDescription().nameProperty() );

            addCompulsoryField( getNameAndDescription().getInputName() );
        }




        @Override
        protected void clearImpl()
        {
            getNameAndDescription().clear();
            // Resets the advanced pane to its own defaults and removes every bucket row.
            getPaneAdvanced().clear();
            getPaneBucket().getItems().clear();
        }




        @Override
        protected double computePrefWidth( double height )
        {
            return super.computePrefWidth( height );
        }




        @Override
        protected void dataModelChanged( WorkflowSetupModel model )
        {
            super.dataModelChanged( model );
            // An empty or missing name is replaced in the model itself by the localized untitled
            // text before it is shown.
            if( model.getName() == null || model.getName().isEmpty() )
            {
                model.setName( TextUtil.get( "untitledWorkflow" ) );
            }
            getNameAndDescription().setName( model.getName() );
            getNameAndDescription().setDescription( model.getDescription() );
            getPaneAdvanced().setData( model );

            // The row count is set to the bucket list size first, so the loop can fetch row iRow
            // by index. With three buckets, rows 0 to 2 are filled in list order. A null bucket
            // value is shown as an empty string; any other value is shown as its toString text.
            getPaneBucket().setRowCount( model.getWorkflowBuckets().size() );
            BucketRow row = null;
            int iRow = 0;
            for( WorkflowBucketModel entry : model.getWorkflowBuckets() )
            {
                row = getPaneBucket().getItems().get( iRow );
                row.setBucketModel( new BucketModel( entry.getKey(), entry.getValue() == null ? "" : entry.getValue().toString() ) );
                iRow++;
            }

            getPaneWorkflowMap().setWorkflowMap( model == null ? null : model.getWorkflowMap() );
        }




        protected WorkflowSetupAdvancedPane getPaneAdvanced()
        {
            if( mpnlAdvanced == null )
            {
                mpnlAdvanced = new WorkflowSetupAdvancedPane( this );
                mpnlAdvanced.getStyleClass().add( "titled-content" );
                // Any change inside the advanced pane moves its latest change time, which
                // invalidates this setup as well.
                mpnlAdvanced.latestChangeTimeProperty().addListener( getInvalidationListener() );
            }

            return mpnlAdvanced;
        }




        protected BucketListPane getPaneBucket()
        {
            if( mpnlBucket == null )
            {
                mpnlBucket = new BucketListPane( this );
                mpnlBucket.getStyleClass().add( "titled-content" );
                // Same propagation as the advanced pane, for edits to the bucket rows.
                mpnlBucket.latestChangeTimeProperty().addListener( getInvalidationListener() );
            }

            return mpnlBucket;
        }




        protected VBox getPaneContent()
        {
            if( mpnlContent == null )
            {
                mpnlContent = new VBox();
                mpnlContent.getStyleClass().add( "item-setup-root-view" );
                mpnlContent.setMaxWidth( Double.MAX_VALUE );
                mpnlContent.setMaxHeight( Double.MAX_VALUE );
                mpnlContent.getChildren().add( getPaneOtherSetup() );
                // Both the upper setup area and the map may grow vertically; inside the upper area
                // the tab container is set to always grow.
                VBox.setVgrow( getPaneOtherSetup(), Priority.SOMETIMES );
                mpnlContent.getChildren().add( getPaneWorkflowMap() );
                VBox.setVgrow( getPaneWorkflowMap(), Priority.SOMETIMES );
            }
            return mpnlContent;
        }




        protected VBox getPaneOtherSetup()
        {
            if( mpnlOtherSetup == null )
            {
                mpnlOtherSetup = new VBox();
                mpnlOtherSetup.getStyleClass().add( "name-other-container" );
                mpnlOtherSetup.setMaxWidth( Double.MAX_VALUE );
                mpnlOtherSetup.getChildren().add( getNameAndDescription().getInputName() );
                mpnlOtherSetup.getChildren().add( getTabContainer() );
                VBox.setVgrow( getTabContainer(), Priority.ALWAYS );
            }
            return mpnlOtherSetup;
        }




        private WorkflowMapPane getPaneWorkflowMap()
        {
            if( mpnlWorkflowMap == null )
            {
                // Created as a WorkflowWorkflowMapPane; its change time is observed like the other
                // child panes.
                mpnlWorkflowMap = new WorkflowWorkflowMapPane();
                mpnlWorkflowMap.latestChangeTimeProperty().addListener( getInvalidationListener() );
            }
            return mpnlWorkflowMap;
        }




        protected TitledPane getTabContainer()
        {
            if( mpnlTabContainer == null )
            {
                mpnlTabContainer = new TitledPane();
                mpnlTabContainer.getStyleClass().add( "workflow-misc-setup" );
                mpnlTabContainer.setMaxSize( Double.MAX_VALUE, Double.MAX_VALUE );

                // The three tab buttons sit in the title bar as its graphic, so they stay
                // reachable while the pane is collapsed.
                HBox pnl = new HBox();
                pnl.getChildren().add( getToggleButtonDescription() );
                pnl.getChildren().add( getToggleButtonBucket() );
                pnl.getChildren().add( getToggleButtonAdvanced() );
                mpnlTabContainer.setGraphic( pnl );
                // Starts collapsed. Every expand or collapse, whether by the user or by the tab
                // logic, reruns updateTabContent.
                mpnlTabContainer.setExpanded( false );
                mpnlTabContainer.expandedProperty().addListener( ( ( ObservableValue<? extends Boolean> observable, Boolean oldExpanded, Boolean newExpanded ) ->
                {
                    updateTabContent();
                } ) );
            }
            return mpnlTabContainer;
        }




        private ToggleButton getToggleButtonAdvanced()
        {
            if( mtbtnAdvanced == null )
            {
                mtbtnAdvanced = new ToggleButton();
                mtbtnAdvanced.setText( TextUtil.get( "advanced" ) );
                mtbtnAdvanced.setToggleGroup( getToggleGroupTab() );
            }
            return mtbtnAdvanced;
        }




        private ToggleButton getToggleButtonBucket()
        {
            if( mtbtnBucket == null )
            {
                mtbtnBucket = new ToggleButton();
                mtbtnBucket.setText( TextUtil.get( "workflowBuckets" ) );
                mtbtnBucket.setToggleGroup( getToggleGroupTab() );
            }
            return mtbtnBucket;
        }




        private ToggleButton getToggleButtonDescription()
        {
            if( mtbtnDescription == null )
            {
                mtbtnDescription = new ToggleButton();
                // Takes its caption from the description pane's own text rather than from a text
                // key.
                mtbtnDescription.setText( getNameAndDescription().getDescriptionPane().getText() );
                mtbtnDescription.setToggleGroup( getToggleGroupTab() );
            }
            return mtbtnDescription;
        }




        private ToggleGroup getToggleGroupTab()
        {
            if( mgrpTab == null )
            {
                mgrpTab = new ToggleGroup();
                // Collapsing first lets the expanded listener swap the content.
                mgrpTab.selectedToggleProperty().addListener( ( ( ObservableValue<? extends Toggle> observable, Toggle oldToggle, Toggle newToggle ) ->
                {
                    // Example: switching from Bucket to Advanced while open collapses the pane,
                    // and the expansion listener then loads the advanced pane and re-expands it.
                    // Deselecting the only selected button collapses the pane and leaves it empty.
                    if( getTabContainer().isExpanded() )
                    {
                        getTabContainer().setExpanded( false );
                    }
                    else
                    {
                        // The pane is already collapsed, so no expansion event will come and the
                        // content is loaded directly.
                        updateTabContent();
                    }
                } ) );
            }
            return mgrpTab;
        }




        @Override
        protected void highlightChanged( Node nodeOld, Node nodeNew )
        {
            super.highlightChanged( nodeOld, nodeNew );

                // We switch tabs and update buttons based on what the user wants to edit.
            boolean fDescriptionExpanded = false;
            boolean fBucketExpanded = false;
            boolean fAdvancedExpanded = false;
            // Maps the newly highlighted node to a tab: a bucket row opens the bucket tab, and
            // either advanced toggle opens the advanced tab.
            if( nodeNew != null && nodeNew instanceof BucketRow )
            {
                fBucketExpanded = true;
            }
            else if( getPaneAdvanced().getToggleActivateOnStart().equals( nodeNew ) )
            {
                fAdvancedExpanded = true;
            }
            else if( getPaneAdvanced().getToggleUseCache().equals( nodeNew ) )
            {
                fAdvancedExpanded = true;
            }
            else if( getNameAndDescription().getDescriptionPane().equals( nodeNew ) )
            {
            }

            // All three buttons are set, even when the value is false. When no flag is true, any
            // selected button is deselected, and if a tab was open the group listener then
            // collapses the tab area.
            getToggleButtonBucket().setSelected( fBucketExpanded );
            getToggleButtonAdvanced().setSelected( fAdvancedExpanded );
            getToggleButtonDescription().setSelected( fDescriptionExpanded );
        }




        @Override
        public void saveToBackend( WorkflowSetupModel mod )
        {
            CorbitClientUtil.saveWorkflowToBackend( mod, 0 );
        }




        @Override
        public void setDataModel( Object dataOriginal )
        {
            // A live workflow is unwrapped to its setup model before it reaches the superclass;
            // any other value, including null, is passed through unchanged.
            if( dataOriginal != null && dataOriginal instanceof LiveWorkflowModel )
            {
                super.setDataModel( ( ( LiveWorkflowModel )dataOriginal ).getWorkflowSetupModel() );
            }
            else
            {
                super.setDataModel( dataOriginal );
            }
        }




        private void updateTabContent()
        {
            // Picks the content for the selected button, checking Advanced, then Bucket, then
            // Description; with none selected the content becomes null. Reads mpnlTabContainer
            // directly, so it depends on getTabContainer having built the container.
            Node nodeChild = getToggleButtonAdvanced().isSelected() ? getPaneAdvanced() : getToggleButtonBucket().isSelected() ? getPaneBucket() :
                             getToggleButtonDescription().isSelected() ? getNameAndDescription().getDescriptionPane().getContent() : null;
            mpnlTabContainer.setContent( nodeChild );
            
            // Expansion is deferred and happens only if content was set, so an empty tab area
            // stays collapsed. Expanding fires the expanded listener once more, which sets the
            // same content again; the second deferred setExpanded(true) changes nothing, so the
            // cycle ends.
            Platform.runLater( () -> {
                if( mpnlTabContainer.getContent() != null )
                {
                    mpnlTabContainer.setExpanded( true );
                }
            } );
        }




        @Override
        protected void updateToDataModel( WorkflowSetupModel model )
        {
            model.setName( getNameAndDescription().getName() );
            model.setDescription( getNameAndDescription().getDescription() );
            getPaneAdvanced().getData( model );

            List< WorkflowBucketModel > lst = new ArrayList<>();
            for( BucketRow row : getPaneBucket().getItems() )
            {
                // Rows with an empty key are dropped: rows ("a","1") and ("","2") yield one entry,
                // key a with value "1", and each kept value is wrapped in a BucketString.
                if( row.getKey().length() > 0 )
                {
                    lst.add( new WorkflowBucketModel( row.getKey(), new BucketString( row.getValue() ) ) );
                }
            }
            // The collected buckets are stored on the model under the "bucketList" key.
            model.setList( "bucketList", lst );

            model.setWorkflowMap( getPaneWorkflowMap().getWorkflowMap() );
        }
}
