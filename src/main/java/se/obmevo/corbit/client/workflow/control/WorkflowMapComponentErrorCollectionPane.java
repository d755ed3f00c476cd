/*
 * Shows workflow map component error outputs in a collapsible panel, grouped by component, with
 * per-error switches and settings stored in each output's setup XML. Callers add or remove outputs
 * through errorNodes(). Its list listener wraps each output in an ErrorConnectorPane inside a
 * ComponentPane, keyed by the component VIID parsed from the output's UID. A single click toggles
 * the expanded flag, which animates a progress value bound to the content's scale and swaps the
 * arrow icon for the content. Each ErrorConnectorPane loads its controls from the output's setup
 * XML and writes them back on change. It shares an ignored state with its ComponentPane, so an
 * error of type ALL can switch off its siblings.
 */
package se.obmevo.corbit.client.workflow.control;

import com.sun.javafx.PlatformUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.obmevo.RestrictionTimeUnit;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.PostErrorComboBox;
import se.obmevo.corbit.client.TimeUnitComboBox;
import se.obmevo.corbit.common.ErrorMode;
import se.obmevo.corbit.common.ErrorOutputParser;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.fx.AChangePane;
import se.obmevo.fx.BToggleSwitch;
import se.obmevo.fx.EditableIntegerSpinner;
import se.obmevo.fx.LFXUtil;
import se.obmevo.util.StringUtil;
import se.obmevo.util.TextUtil;

/**
 * Children hold either only the arrow icon (collapsed) or only the expand content (expanded or
 * animating); doExpandTransition performs the swap at the right moment of each animation.
 */
public class WorkflowMapComponentErrorCollectionPane extends AChangePane
{
	/**
	 * Set on this pane whenever the expanded flag changes, so styles can tell the two states
	 * apart.
	 */
	private static final PseudoClass PSEUDO_CLASS_EXPANDED = PseudoClass.getPseudoClass( "expanded" );

	private static final String DEFAULT_STYLE_CLASS = "wc-error-container";
	/**
	 * Bitmap caching of the content during the scale animation is used only on embedded platforms.
	 */
	private static final boolean CACHE_ANIMATION = PlatformUtil.isEmbedded();
	/**
	 * Full-length animation times; a transition interrupted mid-way uses the elapsed time instead,
	 * see doExpandTransition.
	 */
	private static final Duration EXPAND_DURATION = new Duration( 550 );
	private static final Duration COLLAPSE_DURATION = new Duration( 270 );

	/**
	 * Backing list for errorNodes(), created on first access together with its change listener.
	 */
	private ObservableList< WorkflowMapComponentOutput > mlstError;

	private BooleanProperty mpropExpanded;
	private BooleanProperty mpropFadedVisibility;
	/**
	 * Goes from 0 (collapsed) to 1 (expanded) and drives the X and Y scale of the expand content.
	 */
	private DoubleProperty mpropExpandedProgress;

	private Timeline mtimelineExpandTransition;

	private StackPane mpnlArrow;
	private VBox mpnlExpandContent;

	/**
	 * One ComponentPane per component VIID, kept in step with the children of the expand content.
	 */
	private List< ComponentPane > mlstComponentErrorContainer;

	private FadeTransition mfaderMain;

	public WorkflowMapComponentErrorCollectionPane( )
	{
		super( );

		getStyleClass( ).setAll( DEFAULT_STYLE_CLASS );

		// Toggle Expanded State
		getChildren( ).add( getPaneArrow( ) );
		// Only a single non-popup click toggles, so a double click toggles once, on its first
		// click, and ignores its second.
		this.addEventHandler( MouseEvent.MOUSE_CLICKED, ( evt ) -> {
			if( evt.getClickCount( ) == 1 && ! evt.isPopupTrigger( ) )
				setExpanded( ! expandedProperty( ).get( ) );
		} );

		// Visibility fades follow a client-wide setting; binding here also gives the faded flag
		// its first value from that setting, firing the fade listener if it differs from
		// isVisible().
		fadedVisibleProperty( ).bind( CorbitClientUtil.showWorkflowErrorHandlingProperty( ) );
	}

	/**
	 * Builds and plays a new timeline that moves the progress from its current value towards 1 or
	 * 0, depending on the expanded flag.
	 */
	private void doExpandTransition( )
	{
		Duration duration;
		// A running transition is stopped and its elapsed time becomes the new duration: clicking
		// again 200 ms into a 550 ms expand collapses over 200 ms, starting from whatever progress
		// had been reached.
		if( mtimelineExpandTransition != null && mtimelineExpandTransition.getStatus( ) != Animation.Status.STOPPED )
		{
			duration = mtimelineExpandTransition.getCurrentTime( );
			mtimelineExpandTransition.stop( );
		}
		else if( expandedProperty( ).get( ) )
		{
			duration = EXPAND_DURATION;
		}
		else
		{
			duration = COLLAPSE_DURATION;
		}
		mtimelineExpandTransition = new Timeline( );
		mtimelineExpandTransition.setCycleCount( 1 );
		KeyFrame frameStart;
		KeyFrame frameEnd;
		if( expandedProperty( ).get( ) )
		{
			// The start key value captures the present progress, so an interrupted animation
			// continues from where it stopped instead of jumping to 0 or 1.
			frameStart = new KeyFrame( Duration.ZERO, ( event ) -> {
				// Expanding shows the content at the very first frame, replacing the arrow, so the
				// whole scale-up is visible.
				getChildren( ).setAll( getPaneExpandContent( ) );
				if( CACHE_ANIMATION )
					getPaneExpandContent( ).setCache( true );
			}, new KeyValue( expandedProgressProperty( ), expandedProgressProperty( ).get( ), Interpolator.EASE_BOTH ) );

			frameEnd = new KeyFrame( duration, ( event ) -> {
				if( CACHE_ANIMATION )
					getPaneExpandContent( ).setCache( false );

			}, new KeyValue( expandedProgressProperty( ), new Double( 1.0 ), Interpolator.EASE_BOTH ) );
		}
		else
		{
			frameStart = new KeyFrame( Duration.ZERO, ( event ) -> {

				if( CACHE_ANIMATION )
					getPaneExpandContent( ).setCache( true );

			}, new KeyValue( expandedProgressProperty( ), expandedProgressProperty( ).get( ), Interpolator.EASE_BOTH ) );

			frameEnd = new KeyFrame( duration, ( event ) -> {
				if( CACHE_ANIMATION )
					getPaneExpandContent( ).setCache( false );

				// Collapsing keeps the content on screen until the last frame and only then puts
				// the arrow back.
				getChildren( ).setAll( getPaneArrow( ) );
			}, new KeyValue( expandedProgressProperty( ), 0, Interpolator.EASE_BOTH ) );
		}

		mtimelineExpandTransition.getKeyFrames( ).setAll( frameStart, frameEnd );
		mtimelineExpandTransition.play( );
	}

	@Override
	protected void clearImpl( )
	{

	}

	/**
	 * Created lazily on first use.
	 */
	private List< ComponentPane > componentErrorContainerList( )
	{
		if( mlstComponentErrorContainer == null )
		{
			mlstComponentErrorContainer = new ArrayList<>( );
		}
		return mlstComponentErrorContainer;
	}

	/**
	 * Each change time reported by an error pane is forwarded by calling updateLatestChange on
	 * this collection pane, so an edit in any error pane reaches the outer pane's change tracking.
	 */
	private ErrorConnectorPane createErrorPane( final WorkflowMapComponentOutput err )
	{
		final ErrorConnectorPane hb = new ErrorConnectorPane( err );

		hb.latestChangeTimeProperty( ).addListener( ( observable, oldValue, newValue ) -> {
			updateLatestChange( );

		} );

		return hb;
	}

	/**
	 * Outputs shown by this pane; adding or removing entries builds or tears down their error
	 * panes through the listener below.
	 */
	public final ObservableList< WorkflowMapComponentOutput > errorNodes( )
	{
		if( mlstError == null )
		{
			mlstError = FXCollections.observableArrayList( );

			mlstError.addListener( new ListChangeListener< WorkflowMapComponentOutput >( )
			{
				@Override
				public void onChanged( final javafx.collections.ListChangeListener.Change< ? extends WorkflowMapComponentOutput > c )
				{
					// Within each change block removals run before additions, so a replacement
					// drops the old output's pane before the new one is built.
					while( c.next( ) )
					{
						if( ! c.getRemoved( ).isEmpty( ) )
							errorNodesRemoved( c.getRemoved( ) );

						if( ! c.getAddedSubList( ).isEmpty( ) )
							errorNodesAdded( c.getAddedSubList( ) );
					}
				}
			} );
		}

		return mlstError;
	}

	/**
	 * For each output, finds the container whose VIID matches the one parsed from the output's
	 * UID, creating and appending one when none exists, then appends a new error pane to it. Two
	 * outputs whose UIDs give the same VIID share one container.
	 */
	protected void errorNodesAdded( final List< ? extends WorkflowMapComponentOutput > lstChild )
	{
		ComponentPane cnt = null;
		String strVIID = null;
		for( final WorkflowMapComponentOutput errNode : lstChild )
		{
			cnt = null;
			for( final ComponentPane c : componentErrorContainerList( ) )
			{
				strVIID = ErrorOutputParser.getComponentVIID( errNode.getUID( ) );

				if( c.getVIID( ).equals( strVIID ) )
				{
					cnt = c;
					break;
				}
			}

			if( cnt == null )
			{
				// The new container subscribes to the content's children before it is added, so
				// its own addition immediately decides whether it shows a title.
				cnt = new ComponentPane( errNode, getPaneExpandContent( ) );

				componentErrorContainerList( ).add( cnt );
				getPaneExpandContent( ).getChildren( ).add( cnt );
			}

			cnt.getChildren( ).add( createErrorPane( errNode ) );
		}
	}

	/**
	 * Matches error panes by equals on their output and removes them. Containers left without
	 * error panes are collected and dropped only after the scan, so the container list is not
	 * changed while it is being iterated.
	 */
	protected void errorNodesRemoved( final List< ? extends WorkflowMapComponentOutput > lstChild )
	{
		final List< ComponentPane > lstRemove = new ArrayList<>( );
		for( final WorkflowMapComponentOutput err : lstChild )
		{
			containerLoop: for( final ComponentPane c : componentErrorContainerList( ) )
			{
				for( final Node child : c.getChildren( ) )
				{
					if( child instanceof ErrorConnectorPane )
					{
						if( ( ( ErrorConnectorPane )child ).getError( ).equals( err ) )
						{
							c.getChildren( ).remove( child );
							// A container is marked for removal when no error pane is left after
							// this removal.
							if( c.getChildren( ).size( ) == ( c.getChildren( ).contains( c.getTitle( ) ) ? 1 : 0 ) )
								lstRemove.add( c );

							// The labelled continue leaves the child loop at once, so its iterator
							// is never advanced over the list just modified; the search goes on in
							// the next container.
							continue containerLoop;
						}
					}
				}
			}
		}
		for( final ComponentPane c : lstRemove )
		{
			// The listener is detached before the container leaves the content, so only the
			// remaining containers react to the removal, e.g. a last remaining one drops its
			// title.
			getPaneExpandContent( ).getChildren( ).removeListener( c.mlsnParent );
			getPaneExpandContent( ).getChildren( ).remove( c );
			componentErrorContainerList( ).remove( c );
		}
	}

	public DoubleProperty expandedProgressProperty( )
	{
		if( mpropExpandedProgress == null )
		{
			mpropExpandedProgress = new SimpleDoubleProperty( this, "expanded progress", 0.0 );

			// Every progress step requests a layout pass from the parent, if there is one.
			mpropExpandedProgress.addListener( ( observable, oldValue, newValue ) -> {
				if( getParent( ) != null )
					getParent( ).requestLayout( );
			} );
		}

		return mpropExpandedProgress;
	}

	public BooleanProperty expandedProperty( )
	{
		if( mpropExpanded == null )
		{
			mpropExpanded = new SimpleBooleanProperty( this, "expanded", false );

			// Each change of the flag both starts the transition and updates the expanded pseudo
			// class.
			mpropExpanded.addListener( ( observable, oldValue, newValue ) -> {
				doExpandTransition( );
				pseudoClassStateChanged( PSEUDO_CLASS_EXPANDED, newValue.booleanValue( ) );
			} );
		}

		return mpropExpanded;
	}

	private BooleanProperty fadedVisibleProperty( )
	{
		if( mpropFadedVisibility == null )
		{
			mpropFadedVisibility = new SimpleBooleanProperty( this, "faded visibility", isVisible( ) );

			// On each change the fader is restarted with rate -1 when the flag turns true and 1
			// when it turns false, so showing and hiding run the same fade in opposite directions.
			mpropFadedVisibility.addListener( ( observable, oldValue, newValue ) -> {
				getFaderMain( ).stop( );
				getFaderMain( ).setRate( newValue.booleanValue( ) ? - 1 : 1 );
				getFaderMain( ).play( );
			} );
		}

		return mpropFadedVisibility;
	}

	/**
	 * Linear search over all containers for the error pane whose output UID equals the given one;
	 * returns null when none matches.
	 */
	public ErrorConnectorPane getErrorPane( final String strErrorUID )
	{
		for( final ComponentPane c : componentErrorContainerList( ) )
		{
			for( final Node child : c.getChildren( ) )
			{
				if( child instanceof ErrorConnectorPane )
				{
					if( ( ( ErrorConnectorPane )child ).getError( ).getUID( ).equals( strErrorUID ) )
					{
						return ( ErrorConnectorPane )child;
					}
				}
			}
		}
		return null;
	}

	protected FadeTransition getFaderMain( )
	{
		if( mfaderMain == null )
		{
			mfaderMain = CorbitClientUtil.createFader( this );
		}
		return mfaderMain;
	}

	private StackPane getPaneArrow( )
	{
		if( mpnlArrow == null )
		{
			mpnlArrow = LFXUtil.createCircleIconPane( 12, "arrow-right" );
		}
		return mpnlArrow;
	}

	/**
	 * Its scale is tied to the expanded progress, so it is drawn at zero size at progress 0 and at
	 * half size at 0.5.
	 */
	public VBox getPaneExpandContent( )
	{
		if( mpnlExpandContent == null )
		{
			mpnlExpandContent = new VBox( );
			mpnlExpandContent.getStyleClass( ).add( "expand-content" );

			mpnlExpandContent.scaleXProperty( ).bind( expandedProgressProperty( ) );
			mpnlExpandContent.scaleYProperty( ).bind( expandedProgressProperty( ) );
		}
		return mpnlExpandContent;
	}

	public boolean isExpanded( )
	{
		return expandedProperty( ).get( );
	}

	/**
	 * Does nothing while the expanded flag is bound, so an outside binding takes precedence over
	 * clicks.
	 */
	private void setExpanded( final boolean expanded )
	{
		if( !expandedProperty( ).isBound( ) )
		{
			expandedProperty( ).set( expanded );
		}
	}

	/**
	 * Vertical group of the error panes for one component, with a title label at index 0 only
	 * while the shared content holds more than one child.
	 */
	public class ComponentPane extends VBox
	{
		/**
		 * The output that created this container; its UID gives the VIID used for grouping.
		 */
		private WorkflowMapComponentOutput mnode;
		private Label mlbl;
		private BooleanProperty mpropIgnored;
		/**
		 * Kept in a field so errorNodesRemoved can detach it from the shared content list.
		 */
		private ListChangeListener< Node > mlsnParent;

		public ComponentPane( final WorkflowMapComponentOutput node, final Pane parent )
		{
			getStyleClass( ).add( "error-component-pane" );

			mnode = node;

			getTitle( ).setText( TextUtil.get( "errors" ) );

			mlsnParent = new ListChangeListener< Node >( )
			{
				@Override
				public void onChanged( final javafx.collections.ListChangeListener.Change< ? extends Node > c )
				{
					// Example: with one container in the content the title is removed; when a
					// second arrives, both containers' listeners run and each inserts its title at
					// the top.
					if( parent.getChildren( ).size( ) == 1 )
						getChildren( ).remove( getTitle( ) );
					else if( ! getChildren( ).contains( getTitle( ) ) )
						getChildren( ).add( 0, getTitle( ) );
				}
			};
			parent.getChildren( ).addListener( mlsnParent );

			// Links ignored states as error panes come and go: the pane of type ALL drives this
			// container's flag from its own ignored or ignored-from-parent value, and each other
			// pane's ignored-from-parent flag follows this container's flag.
			getChildren( ).addListener( new ListChangeListener< Node >( )
			{
				@Override
				public void onChanged( final javafx.collections.ListChangeListener.Change< ? extends Node > c )
				{
					while( c.next( ) )
					{
						for( final Node child : c.getAddedSubList( ) )
						{
							if( child instanceof ErrorConnectorPane )
							{
								if( ( ( ErrorConnectorPane )child ).getErrorType( ) == WorkflowRuntimeError.ALL )
								{
									ignoredProperty( ).bind( ( ( ErrorConnectorPane )child ).ignoredProperty( ).or( ( ( ErrorConnectorPane )child )
											.ignoredFromParentProperty( ) ) );
								}
								else
								{
									( ( ErrorConnectorPane )child ).ignoredFromParentProperty( ).bind( ignoredProperty( ) );
								}
							}
						}

						for( final Node child : c.getRemoved( ) )
						{
							if( child instanceof ErrorConnectorPane )
							{
								if( ( ( ErrorConnectorPane )child ).getErrorType( ) == WorkflowRuntimeError.ALL )
								{
									// Removing the ALL pane releases the container's flag, which
									// keeps its last value after unbinding.
									ignoredProperty( ).unbind( );
								}
								else
								{
									( ( ErrorConnectorPane )child ).ignoredFromParentProperty( ).unbind( );
								}
							}
						}
					}
				}
			} );
		}

		public WorkflowMapComponentOutput getNode( )
		{
			return mnode;
		}

		/**
		 * Parsed from the output's UID on each call; errorNodesAdded compares it with equals.
		 */
		public String getVIID( )
		{
			return ErrorOutputParser.getComponentVIID( getNode( ).getUID( ) );
		}

		public Label getTitle( )
		{
			if( mlbl == null )
			{
				mlbl = new Label( );
				mlbl.getStyleClass( ).add( "title" );
			}

			return mlbl;
		}

		public BooleanProperty ignoredProperty( )
		{
			if( mpropIgnored == null )
			{
				mpropIgnored = new SimpleBooleanProperty( this, "ignored" );
			}

			return mpropIgnored;
		}
	}

	/**
	 * Row of controls for one error output: an active switch on the left, a type-dependent node in
	 * the center, and the post-error settings plus the output node itself on the right. Controls
	 * and the output's setup XML are kept in sync in both directions.
	 */
	public class ErrorConnectorPane extends AChangePane
	{
		private BToggleSwitch mchbResetFirstError;
		private Label mlblResetFirstErrorAfter, mlblFirstError, mlblAfter, mlblUnitAfterXSuspensions, mlblTitle, mlblPostError;

		private WorkflowMapComponentOutput merr;

		private HBox mpnlFirstError, mpnlSuspensionCount;

		private Spinner< Integer > mspinnerUnhandledErrorCount, mspinnerResetFirstErrorAfter;
		private TimeUnitComboBox mcmbResetFirstErrorTimeUnit;
		private BToggleSwitch mchbActive;
		private BooleanProperty mpropIgnored, mpropIgnoredFromParent;
		private PostErrorComboBox mcmbPostError;
		private ObjectProperty< Node > mpropLeft;

		public ErrorConnectorPane( final WorkflowMapComponentOutput err )
		{
			super( );

			getStyleClass( ).add( "error-pane" );

			setMaxWidth( Double.MAX_VALUE );

			merr = err;

			// Hide the post error mode UI for the initial component:
			getComboPostError( ).setVisible( ! "INITIAL".equals( getError( ).getComponentVIID( ) ) );

			// Mirrors the output's ignored state into the switch, except while the container's
			// ignore is active, so an ignore coming from the container is not written into this
			// pane's own switch.
			merr.ignoredProperty( ).addListener( ( observable, oldValue, newValue ) -> {
				if( ! ignoredFromParentProperty( ).get( ) )
					getToggleActive( ).setSelected( ! getError( ).isIgnored( ) );
			} );

			try
			{
				// Controls are filled from the stored XML before the listeners below are attached;
				// an IOException is printed and leaves the controls at their defaults.
				updateUIFromNodeSetup( StringUtil.getXMLRootElement( merr.setupXMLProperty( ).get( ) ) );
			}
			catch( final IOException e )
			{
				e.printStackTrace( );
			}

			// Any later change of the setup XML reloads the controls, including the value written
			// by updateNodeSetupFromUI; the invalidation listener is switched off during that
			// reload.
			merr.setupXMLProperty( ).addListener( ( observable, oldValue, newValue ) -> {
				try
				{
					updateUIFromNodeSetup( StringUtil.getXMLRootElement( merr.setupXMLProperty( ).get( ) ) );
				}
				catch( final IOException e )
				{
					e.printStackTrace( );
				}
			} );

			// The output counts as ignored when this pane's switch is off or the container ignores
			// it; only a change of the pane's own flag calls updateLatestChange.
			ignoredProperty( ).addListener( ( observable, oldValue, newValue ) -> {
				getError( ).setIgnored( ignoredProperty( ).get( ) || ignoredFromParentProperty( ).get( ) );
				updateLatestChange( );
			} );

			ignoredFromParentProperty( ).addListener( ( observable, oldValue, newValue ) -> {
				getError( ).setIgnored( ignoredProperty( ).get( ) || ignoredFromParentProperty( ).get( ) );
			} );

			// Set after the listeners exist, so the ignored flag bound to the switch and the
			// listener above see this initial state.
			getToggleActive( ).setSelected( ! merr.isIgnored( ) );

			// The error ID parsed from the UID selects the localized title key, "error-" followed
			// by the ID.
			final String strID = ErrorOutputParser.getErrorID( err.getUID( ) );

			final BorderPane pnlC = new BorderPane( );
			HBox.setHgrow( pnlC, Priority.ALWAYS );
			pnlC.setLeft( getToggleActive( ) );
			pnlC.setMaxWidth( Double.MAX_VALUE );

			// The center shows whichever node leftProperty chose for this error type.
			pnlC.centerProperty( ).bind( leftProperty( ) );

			final HBox hb = new HBox( );
			hb.setSpacing( 5 );
			final VBox vb = new VBox( );
			// The output node itself sits at the far right, after the post-error label and combo
			// box.
			vb.getChildren( ).addAll( err );
			hb.getChildren( ).addAll( getLabelPostError( ), getComboPostError( ), vb );

			pnlC.setRight( hb );
			getLabelTitle( ).setText( TextUtil.get( "error-" + strID ) );
			getChildren( ).add( pnlC );

			// The output node is disabled whenever this pane is disabled or either ignored flag is
			// set.
			getError( ).disableProperty( ).bind( disabledProperty( ).or( ignoredProperty( ) ).or( ignoredFromParentProperty( ) ) );

			// Each recorded change rebuilds the setup XML; the call below writes the current
			// controls once, so the stored XML matches them from the start.
			latestChangeTimeProperty( ).addListener( ( observable, oldValue, newValue ) -> {
				updateNodeSetupFromUI( );
			} );

			updateNodeSetupFromUI( );
		}

		@Override
		protected void clearImpl( )
		{

		}

		private PostErrorComboBox getComboPostError( )
		{
			if( mcmbPostError == null )
			{
				mcmbPostError = new PostErrorComboBox( );
				// Disabled when the pane is disabled or ignored; visibility and layout space go
				// together, so a hidden combo takes no room.
				mcmbPostError.disableProperty( ).bind( disabledProperty( ).or( ignoredProperty( ) ).or( ignoredFromParentProperty( ) ) );

				mcmbPostError.valueProperty( ).addListener( getInvalidationListener( ) );

				mcmbPostError.managedProperty( ).bind( mcmbPostError.visibleProperty( ) );
			}

			return mcmbPostError;
		}

		private TimeUnitComboBox getComboResetFirstErrorTimeUnit( )
		{
			if( mcmbResetFirstErrorTimeUnit == null )
			{
				mcmbResetFirstErrorTimeUnit = new TimeUnitComboBox( );
				// Follows the reset-after label's disabled state, which follows the reset switch.
				mcmbResetFirstErrorTimeUnit.disableProperty( ).bind( getLabelResetFirstErrorAfter( ).disabledProperty( ) );

				mcmbResetFirstErrorTimeUnit.valueProperty( ).addListener( getInvalidationListener( ) );
			}

			return mcmbResetFirstErrorTimeUnit;
		}

		public WorkflowMapComponentOutput getError( )
		{
			return merr;
		}

		public WorkflowRuntimeError getErrorType( )
		{
			// Parsed from the UID on every call rather than cached.
			return WorkflowRuntimeError.parse( ErrorOutputParser.getErrorID( getError( ).getUID( ) ) );
		}

		public HBox getFirstErrorPane( )
		{
			if( mpnlFirstError == null )
			{
				mpnlFirstError = new HBox( );
				mpnlFirstError.setAlignment( Pos.CENTER_LEFT );
				mpnlFirstError.setSpacing( 3 );

				mpnlFirstError.getStyleClass( ).add( "first-error-box" );
				mpnlFirstError.getChildren( ).addAll( getLabelFirstError( ), getToggleResetFirstError( ), getLabelResetFirstErrorAfter( ), getSpinnerResetFirstErrorAfter( ),
						getComboResetFirstErrorTimeUnit( ) );
			}
			return mpnlFirstError;
		}

		public Label getLabelAfter( )
		{
			if( mlblAfter == null )
			{
				mlblAfter = new Label( );
				mlblAfter.setText( TextUtil.get( "after" ) );
				mlblAfter.getStyleClass( ).add( "label" );
			}
			return mlblAfter;
		}

		public Label getLabelFirstError( )
		{
			if( mlblFirstError == null )
			{
				mlblFirstError = new Label( );
				mlblFirstError.setText( TextUtil.get( "firstError" ) );
				mlblFirstError.getStyleClass( ).add( "label" );
			}
			return mlblFirstError;
		}

		public Label getLabelPostError( )
		{
			if( mlblPostError == null )
			{
				mlblPostError = new Label( );
				mlblPostError.setText( TextUtil.get( "postError" ) );
				mlblPostError.getStyleClass( ).add( "label" );

				mlblPostError.disableProperty( ).bind( disabledProperty( ).or( ignoredProperty( ) ).or( ignoredFromParentProperty( ) ) );
				// Follows the combo box's visibility, so both hide together for the initial
				// component.
				mlblPostError.visibleProperty( ).bind( getComboPostError( ).visibleProperty( ) );

				mlblPostError.managedProperty( ).bind( mlblPostError.visibleProperty( ) );
			}
			return mlblPostError;
		}

		public Label getLabelResetFirstErrorAfter( )
		{
			if( mlblResetFirstErrorAfter == null )
			{
				mlblResetFirstErrorAfter = new Label( );
				mlblResetFirstErrorAfter.setText( TextUtil.get( "resetAfter" ) );
				mlblResetFirstErrorAfter.getStyleClass( ).add( "label" );

				// The reset-after group is disabled when the reset switch is disabled or off; the
				// spinner and unit box bind to this label's disabled state, so all three change
				// together.
				mlblResetFirstErrorAfter.disableProperty( ).bind( getToggleResetFirstError( ).disabledProperty( ).or( getToggleResetFirstError( ).selectedProperty( ).not( ) ) );
			}
			return mlblResetFirstErrorAfter;
		}

		public Label getLabelTitle( )
		{
			if( mlblTitle == null )
			{
				mlblTitle = new Label( );
				mlblTitle.getStyleClass( ).add( "label" );
			}

			return mlblTitle;
		}

		public Label getLabelUnitAfterXSuspensions( )
		{
			if( mlblUnitAfterXSuspensions == null )
			{
				mlblUnitAfterXSuspensions = new Label( );
				mlblUnitAfterXSuspensions.setText( TextUtil.get( "unitAfterXSuspensions" ) );
				mlblUnitAfterXSuspensions.getStyleClass( ).add( "label" );
			}
			return mlblUnitAfterXSuspensions;
		}

		public Spinner< Integer > getSpinnerResetFirstErrorAfter( )
		{
			if( mspinnerResetFirstErrorAfter == null )
			{
				mspinnerResetFirstErrorAfter = new EditableIntegerSpinner( 1, 60, true );
				mspinnerResetFirstErrorAfter.getStyleClass( ).add( "arrows-on-right-horizontal" );

				mspinnerResetFirstErrorAfter.disableProperty( ).bind( getLabelResetFirstErrorAfter( ).disabledProperty( ) );

				mspinnerResetFirstErrorAfter.valueProperty( ).addListener( getInvalidationListener( ) );
			}
			return mspinnerResetFirstErrorAfter;
		}

		public Spinner< Integer > getSpinnerUnhandledErrorCount( )
		{
			if( mspinnerUnhandledErrorCount == null )
			{
				mspinnerUnhandledErrorCount = new EditableIntegerSpinner( 1, 10, true );
				mspinnerUnhandledErrorCount.getStyleClass( ).add( "arrows-on-right-horizontal" );

				mspinnerUnhandledErrorCount.valueProperty( ).addListener( getInvalidationListener( ) );
			}
			return mspinnerUnhandledErrorCount;
		}

		public HBox getSuspensionCountPane( )
		{
			if( mpnlSuspensionCount == null )
			{
				mpnlSuspensionCount = new HBox( );
				mpnlSuspensionCount.setAlignment( Pos.CENTER_LEFT );
				mpnlSuspensionCount.setSpacing( 3 );

				mpnlSuspensionCount.getStyleClass( ).add( "suspension-count-box" );
				mpnlSuspensionCount.getChildren( ).addAll( getLabelAfter( ), getSpinnerUnhandledErrorCount( ), getLabelUnitAfterXSuspensions( ) );
			}
			return mpnlSuspensionCount;
		}

		public BToggleSwitch getToggleActive( )
		{
			if( mchbActive == null )
			{
				mchbActive = new BToggleSwitch( );
				mchbActive.getStyleClass( ).add( "mini-switch" );
				mchbActive.setPadding( new Insets( 0, 5, 0, 0 ) );
			}
			return mchbActive;
		}

		public BToggleSwitch getToggleResetFirstError( )
		{
			if( mchbResetFirstError == null )
			{
				mchbResetFirstError = new BToggleSwitch( );
				mchbResetFirstError.getStyleClass( ).add( "mini-switch" );

				mchbResetFirstError.selectedProperty( ).addListener( getInvalidationListener( ) );
			}
			return mchbResetFirstError;
		}

		public BooleanProperty ignoredProperty( )
		{
			if( mpropIgnored == null )
			{
				mpropIgnored = new SimpleBooleanProperty( this, "ignored" );

				// Bound to the negated active switch: switch on means not ignored, and the flag
				// can only change through the switch.
				mpropIgnored.bind( getToggleActive( ).selectedProperty( ).not( ) );
			}

			return mpropIgnored;
		}

		public BooleanProperty ignoredFromParentProperty( )
		{
			if( mpropIgnoredFromParent == null )
			{
				mpropIgnoredFromParent = new SimpleBooleanProperty( this, "ignored from parent" );

				mpropIgnoredFromParent.addListener( ( observable, oldValue, newValue ) -> {
					// A container-wide ignore locks this pane's own switch until it is lifted.
					getToggleActive( ).setDisable( newValue );
				} );
			}

			return mpropIgnoredFromParent;
		}

		/**
		 * Chooses the center node by error type: the suspension-count row for AFTER_X_SUSPENSIONS,
		 * the first-error row for FIRST_ERROR, and the title label otherwise.
		 */
		public ObjectProperty< Node > leftProperty( )
		{
			if( mpropLeft == null )
			{
				mpropLeft = new SimpleObjectProperty< Node >( this, "left component" );
				// On each change the old node's disable binding is released, and the new node is
				// bound to the pane's disabled and ignored flags, styled "left" and allowed to
				// stretch; the Region cast holds for all three candidates.
				mpropLeft.addListener( ( observable, oldValue, newValue ) -> {
					if( oldValue != null )
						oldValue.disableProperty( ).unbind( );

					if( newValue != null )
					{
						newValue.disableProperty( ).unbind( );
						newValue.disableProperty( ).bind( disabledProperty( ).or( ignoredProperty( ) ).or( ignoredFromParentProperty( ) ) );

						newValue.getStyleClass( ).add( "left" );

						( ( Region )newValue ).setMaxWidth( Double.MAX_VALUE );
					}
				} );

				// The value is set only after the listener is attached, so the first node already
				// gets these bindings.
				if( getErrorType( ) == WorkflowRuntimeError.AFTER_X_SUSPENSIONS )
				{
					mpropLeft.set( getSuspensionCountPane( ) );
				}
				else if( getErrorType( ) == WorkflowRuntimeError.FIRST_ERROR )
				{
					mpropLeft.set( getFirstErrorPane( ) );
				}
				else
				{
					mpropLeft.set( getLabelTitle( ) );
				}

			}

			return mpropLeft;
		}

		/**
		 * Writes a new setup root element with type-specific attributes and the post-error mode,
		 * then stores its text in the output. Example: a FIRST_ERROR pane with reset on and 5 in
		 * the spinner gets reset="true" and resetAfter="5" plus the unit's ID; an
		 * AFTER_X_SUSPENSIONS pane gets only unhandledCount.
		 */
		private void updateNodeSetupFromUI( )
		{
			Document doc = null;
			Element elRoot = null;

			try
			{
				doc = StringUtil.getEmptyDocument( "setup" );
				elRoot = doc.getDocumentElement( );

				if( getErrorType( ) == WorkflowRuntimeError.FIRST_ERROR )
				{
					elRoot.setAttribute( "reset", getToggleResetFirstError( ).isSelected( ) ? "true" : "false" );
					elRoot.setAttribute( "resetAfter", getSpinnerResetFirstErrorAfter( ).getValue( ) + "" );
					elRoot.setAttribute( "resetAfterUnit", getComboResetFirstErrorTimeUnit( ).getValue( ).getID( ) );
				}
				else if( getErrorType( ) == WorkflowRuntimeError.AFTER_X_SUSPENSIONS )
				{
					elRoot.setAttribute( "unhandledCount", getSpinnerUnhandledErrorCount( ).getValue( ) + "" );
				}

				// postErrorMode is written for every error type, using the selected mode's string
				// value.
				elRoot.setAttribute( "postErrorMode", getComboPostError( ).getValue( ).getValue( ) );

				getError( ).setupXMLProperty( ).set( StringUtil.formatXML( elRoot ) );
			}
			catch( TransformerException e )
			{
				e.printStackTrace( );
			}

			doc = null;
			elRoot = null;
		}

		/**
		 * Fills the controls from a setup element while the invalidation listener is switched off,
		 * so the value changes made here are not passed to it. A null element changes nothing.
		 */
		private void updateUIFromNodeSetup( final Element elSetup )
		{
			if( elSetup == null )
				return;

			try
			{
				getInvalidationListener( ).setEnabled( false );
				if( getErrorType( ) == WorkflowRuntimeError.FIRST_ERROR )
				{
					// Any value other than the exact string "true", including an absent attribute,
					// turns the reset switch off.
					getToggleResetFirstError( ).setSelected( "true".equals( StringUtil.getXPathResult( elSetup, "./@reset", null, XPathConstants.STRING ) ) );
					// An absent attribute gives an empty XPath string, and the spinner then keeps
					// its current value.
					final String strResetAfter = ( String )StringUtil.getXPathResult( elSetup, "./@resetAfter", null, XPathConstants.STRING );
					if( ! strResetAfter.isEmpty( ) )
						getSpinnerResetFirstErrorAfter( ).getValueFactory( ).setValue( Integer.parseInt( strResetAfter ) );
					getComboResetFirstErrorTimeUnit( )
						.setValue( RestrictionTimeUnit.getUnit( ( String )StringUtil.getXPathResult( elSetup, "./@resetAfterUnit", null, XPathConstants.STRING ) ) );
				}
				else if( getErrorType( ) == WorkflowRuntimeError.AFTER_X_SUSPENSIONS )
				{
					final String strUnhandledCount = ( String )StringUtil.getXPathResult( elSetup, "./@unhandledCount", null, XPathConstants.STRING );
					if( ! strUnhandledCount.isEmpty( ) )
						getSpinnerUnhandledErrorCount( ).getValueFactory( ).setValue( Integer.parseInt( strUnhandledCount ) );
				}
				// Read for every error type; the initial component overrides it just below.
				getComboPostError( ).setValue( ErrorMode.parse( ( String )StringUtil.getXPathResult( elSetup, "./@postErrorMode", null, XPathConstants.STRING ) ) );

				// The initial component always uses the "Stop" post error mode:
				if( "INITIAL".equals( getError( ).getComponentVIID( ) ) )
				{
					getComboPostError( ).setValue( ErrorMode.STOP );
				}
			}
			catch( final Exception e )
			{
				e.printStackTrace( );

			}
			finally
			{
				// Re-enabling is queued on the FX application thread instead of done at once, and
				// it is queued even when reading failed.
				Platform.runLater( ( ) -> {
					getInvalidationListener( ).setEnabled( true );
				} );
			}
		}
	}
}
