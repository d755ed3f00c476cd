/*
 * Edits the advanced workflow settings (auto-activation, cache use, maximum concurrent handling
 * and a suspension timeout) and copies them between its controls and a WorkflowSetupModel. The
 * owning setup pane calls setData to fill the controls and getData to write them back, and
 * clearImpl resets them to defaults. Each getter builds its control once and wires it to the
 * inherited invalidation listener, so any edit counts as a change. getPaneContent lays the
 * controls out in a four-row grid. The two toggles are also registered for transfer against the
 * owning setup pane, so that pane must be known before the grid is built.
 */
package se.obmevo.corbit.client.workflow;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.common.WorkflowSetupModel;
import se.obmevo.fx.AChangePane;
import se.obmevo.fx.BToggleSwitch;
import se.obmevo.fx.util.CommonFXUIUtil;
import se.obmevo.util.TextUtil;

public class WorkflowSetupAdvancedPane extends AChangePane
{
        /**
         * Owning setup pane; the toggle getters pass it to the transfer registration, so it must
         * be set before any toggle is created.
         */
        private WorkflowSetupPane               mpnlSetup;
        private GridPane                        mpnlGrid;

        private BToggleSwitch                   mchbActivateOnStart;
        private BToggleSwitch                   mchbUseCache;

        private Label                           mlblConcurrentHandling;
        private Spinner< Integer >              mspinConcurrentHandling;

        private Label                           mlblSuspensionTimeout;
        private Spinner< Integer >              mspinSuspensionTimeout;
        private Label                           mlblSuspensionUnit;




        public WorkflowSetupAdvancedPane( WorkflowSetupPane pnlSetup )
        {
                // Assigned before getPaneContent runs, because building the grid creates the
                // toggles, which read this field through getSetupPane.
                mpnlSetup = pnlSetup;
                setMaxWidth( Double.MAX_VALUE );
                getChildren().add( getPaneContent() );
        }




        @Override
        protected void clearImpl()
        {
                // Defaults for a new workflow: both switches on, one concurrent handling and a
                // 30-second suspension timeout.
                getToggleActivateOnStart().setSelected( true );
                getToggleUseCache().setSelected( true );
                getSpinnerConcurrentHandling().getValueFactory().setValue( 1 );
                getSpinnerSuspensionTimeout().getValueFactory().setValue( 30 );
        }




        /**
         * Reads the editor text rather than the committed spinner value, so digits the user has
         * typed but not yet committed are still written to the model.
         */
        public void getData( WorkflowSetupModel model )
        {
                model.setAutoActivate( getToggleActivateOnStart().isSelected() );
                model.setUsingCache( getToggleUseCache().isSelected() );
                // Concurrency is clamped to 1..100, the same range as the spinner's factory: typed
                // "250" stores 100 and "0" stores 1. Text that does not parse lands in the catch,
                // and the model keeps its previous value.
                try
                {
                        model.setMaxConcurrentHandling( Math.max( 1, Math.min( 100, Integer.parseInt( getSpinnerConcurrentHandling().getEditor().getText() ) ) ) );
                }
                catch( Exception e )
                { ; }
                // The timeout is raised to at least one second before the conversion: "45" stores
                // 45000 and "0" stores 1000. Unparsable text leaves the model unchanged.
                try
                {
                        // The spinner shows seconds, the model stores milliseconds.
                        model.setSuspensionTimeout( Math.max( 1L, Long.parseLong( getSpinnerSuspensionTimeout().getEditor().getText() ) ) * 1000 );
                }
                catch( Exception e )
                { ; }
        }




        protected Label getLabelConcurrentHandling()
        {
                if( mlblConcurrentHandling == null )
                {
                        mlblConcurrentHandling = new Label( TextUtil.get( "concurrentHandling" ) );
                }
                return mlblConcurrentHandling;
        }




        protected Label getLabelSuspensionTimeout()
        {
                if( mlblSuspensionTimeout == null )
                {
                        mlblSuspensionTimeout = new Label( TextUtil.get( "suspensionTimeout" ) );
                }
                return mlblSuspensionTimeout;
        }




        protected Label getLabelSuspensionUnit()
        {
                if( mlblSuspensionUnit == null )
                {
                        mlblSuspensionUnit = new Label( TextUtil.get( "timeUnitSecond" ) );
                }
                return mlblSuspensionUnit;
        }




        /**
         * Builds the grid once. Rows 0 and 1 hold the two toggle containers spanning both columns,
         * row 2 holds the concurrency label and spinner, and row 3 holds the timeout label beside
         * an HBox of spinner and unit label. iRow advances only when the last cell of a row is
         * added.
         */
        protected GridPane getPaneContent()
        {
                if( mpnlGrid == null )
                {
                        mpnlGrid = new GridPane();
                        mpnlGrid.setMaxWidth( Double.MAX_VALUE );
                        mpnlGrid.setMaxHeight( Double.MAX_VALUE );
                        mpnlGrid.setHgap( 0.0 );
                        mpnlGrid.setVgap( 8.0 );
                        int iRow = 0;

                        // The toggle containers and the two field labels all pass the same key,
                        // the class name plus "main", to the shared UI helpers.
                        mpnlGrid.add( CommonFXUIUtil.createToggleContainer( getToggleActivateOnStart(), getClass().getName() + "main" ), 0, iRow++, 2, 1 );
                        mpnlGrid.add( CommonFXUIUtil.createToggleContainer( getToggleUseCache(), getClass().getName() + "main" ), 0, iRow++, 2, 1 );
                        CommonFXUIUtil.bindWidth( getLabelConcurrentHandling(), getClass().getName() + "main" );
                        mpnlGrid.add( getLabelConcurrentHandling(), 0, iRow, 1, 1 );
                        mpnlGrid.add( getSpinnerConcurrentHandling(), 1, iRow++, 1, 1 );
                        HBox hbSusp = new HBox();
                        hbSusp.setAlignment( Pos.BASELINE_LEFT );
                        hbSusp.setSpacing( 8 );
                        hbSusp.getChildren().addAll( getSpinnerSuspensionTimeout(), getLabelSuspensionUnit() );
                        CommonFXUIUtil.bindWidth( getLabelSuspensionTimeout(), getClass().getName() + "main" );
                        mpnlGrid.add( getLabelSuspensionTimeout(), 0, iRow, 1, 1 );
                        mpnlGrid.add( hbSusp, 1, iRow++, 1, 1 );
                }
                return mpnlGrid;
        }




        protected WorkflowSetupPane getSetupPane()
        {
                return this.mpnlSetup;
        }




        /**
         * Created once with an editable 1..100 integer factory. Both the value and the raw editor
         * text are observed, so typing flags a change before the value is committed.
         */
        protected Spinner< Integer > getSpinnerConcurrentHandling()
        {
                if( mspinConcurrentHandling == null )
                {
                        mspinConcurrentHandling = new Spinner<>();
                        mspinConcurrentHandling.setEditable( true );
                        mspinConcurrentHandling.setValueFactory( new SpinnerValueFactory.IntegerSpinnerValueFactory( 1, 100 ) );
                        mspinConcurrentHandling.valueProperty().addListener( getInvalidationListener() );
                        mspinConcurrentHandling.getEditor().textProperty().addListener( getInvalidationListener() );
                }
                return mspinConcurrentHandling;
        }




        /**
         * Accepts seconds from 1 up to the int maximum. The value and editor text are observed in
         * the same way as on the concurrency spinner.
         */
        protected Spinner< Integer > getSpinnerSuspensionTimeout()
        {
                if( mspinSuspensionTimeout == null )
                {
                        mspinSuspensionTimeout = new Spinner<>();
                        mspinSuspensionTimeout.setEditable( true );
                        mspinSuspensionTimeout.setValueFactory( new SpinnerValueFactory.IntegerSpinnerValueFactory( 1, Integer.MAX_VALUE ) );
                        mspinSuspensionTimeout.valueProperty().addListener( getInvalidationListener() );
                        mspinSuspensionTimeout.getEditor().textProperty().addListener( getInvalidationListener() );
                }
                return mspinSuspensionTimeout;
        }




        public BToggleSwitch getToggleActivateOnStart()
        {
                if( mchbActivateOnStart == null )
                {
                        mchbActivateOnStart = new BToggleSwitch();
                        mchbActivateOnStart.setText( TextUtil.get( "activateOnStart" ) );
                        mchbActivateOnStart.selectedProperty().addListener( getInvalidationListener() );
                        // Registered with the owning setup pane under the key
                        // "workflow.activateOnStart", which is why mpnlSetup has to be set first.
                        CorbitClientUtil.registerGeneralTransferComponent( mchbActivateOnStart, getSetupPane(), "workflow.activateOnStart", null );
                }
                return mchbActivateOnStart;
        }




        public BToggleSwitch getToggleUseCache()
        {
                if( mchbUseCache == null )
                {
                        mchbUseCache = new BToggleSwitch();
                        mchbUseCache.setText( TextUtil.get( "useCache" ) );
                        mchbUseCache.selectedProperty().addListener( getInvalidationListener() );
                        // Same registration as the activation toggle, under the key
                        // "workflow.useCache".
                        CorbitClientUtil.registerGeneralTransferComponent( mchbUseCache, getSetupPane(), "workflow.useCache", null );
                }
                return mchbUseCache;
        }




        /**
         * Inverse of getData. The model's milliseconds are divided by 1000 with integer division,
         * so 45500 ms shows as 45 seconds, and the result is narrowed to int for the spinner.
         */
        public void setData( WorkflowSetupModel model )
        {
                getToggleActivateOnStart().setSelected( model.isAutoActivate() );
                getToggleUseCache().setSelected( model.isUsingCache() );
                getSpinnerConcurrentHandling().getValueFactory().setValue( model.getMaxConcurrentHandling() );
                getSpinnerSuspensionTimeout().getValueFactory().setValue( ( int )( model.getSuspensionTimeout() / 1000 ) );
        }
}
