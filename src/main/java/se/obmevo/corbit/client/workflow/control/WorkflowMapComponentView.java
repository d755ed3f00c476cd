package se.obmevo.corbit.client.workflow.control;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.animation.FadeTransition;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.css.CssMetaData;
import javafx.css.PseudoClass;
import javafx.css.StyleConverter;
import javafx.css.Styleable;
import javafx.css.StyleableBooleanProperty;
import javafx.css.StyleableProperty;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.Skin;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.workflow.skin.WorkflowMapComponentSkin;
import se.obmevo.corbit.common.ErrorOutputParser;
import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.corbit.common.IWorkflowActionModel;
import se.obmevo.corbit.common.IWorkflowFilterModel;
import se.obmevo.corbit.common.WorkflowConnectorBase;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.fx.LFXUtil;
import se.obmevo.util.TextUtil;

/**
 * 
 * Visual representation of the {@link IWComponentModel}.
 * 
 */
public class WorkflowMapComponentView extends Labeled implements IWorkflowMapUIComponent
{
	/* Constants */
	private final static PseudoClass		PSEUDO_CLASS_ERROR_NODE	= PseudoClass.getPseudoClass("error-node");

	private final static String	DEFAULT_STYLE_CLASS	= "station-workflow-component";

	/* Members */
	private ObjectProperty<IWComponentModel> mpropComponentModel;		// m

	private DoubleProperty mpropLocationX;								// m

	private DoubleProperty mpropLocationY;								// m

	private LongProperty mpropLocationChange;							// m

	private StringProperty mpropTooltipText;							// m

	/* Calculated */
	private Pane mpnlTitle;												// c
	private Label mlblTitle;											// c
	private Label mlblDatabaseID;										// c
	private StackPane mpnlTitleGraphic;									// c
	private Pane mpnlStaticContent;										// c
	private Node mpnlHideableContent;									// c

	/* State */
	private ObjectProperty<WorkflowMapComponentInput> mpropInputConnector;	// s

	private ObservableList<WorkflowMapComponentOutput> mlstOutput;		// s

	private ObservableList<WorkflowMapComponentOutput> mlstError;		// s

	private BooleanProperty mpropHideableContentVisible;				// s

	private BooleanProperty mpropSelected;								// s

	/**
	 * Created eagerly, unlike the other properties, so that CSS can reach it through
	 * getStyleableProperty. The default true matches the CssMetaData initial value.
	 */
	private BooleanProperty mpropHideableContentAnimated = new StyleableBooleanProperty(true)
	{
		@Override
		public Object getBean()
		{
			return WorkflowMapComponentView.this;
		}

		@Override
		public String getName()
		{
			return "hideable-content-animated";
		}

		@Override
		public CssMetaData<WorkflowMapComponentView, Boolean> getCssMetaData()
		{
			return StyleableProperties.HIDEABLE_CONTENT_ANIMATED;
		}
	};

	private WorkflowMapComponentErrorCollectionPane mnodeError;			// s

	private LongProperty mpropLatestChange;								// s

	private BooleanProperty mpropAllErrorActive;						// s

	private BooleanProperty mpropUnidentifiedErrorActive;				// s

	private BooleanProperty mpropErrorNode;								// s

	private FadeTransition mfaderMain;									// s

	private BooleanProperty mpropFadedVisibility;						// s

	private PropertyChangeListener mlsnModelName;						// s

	private PropertyChangeListener mlsnModelDatabaseID;					// s

	/**
	 * Create a new component view
	 */
	public WorkflowMapComponentView()
	{
		// set the sdefault style
		this.getStyleClass().setAll(DEFAULT_STYLE_CLASS);

		// show the hideable content while the mouse is over the view
		this.addEventHandler(MouseEvent.MOUSE_ENTERED, (evt) -> {
			// Hideable content shows only while the mouse is over the view.
			setHideableContentVisible(true);
		});
		this.addEventHandler(MouseEvent.MOUSE_EXITED, (evt) -> {
			setHideableContentVisible(false);
		});

	}

	/**
	 * Defines if all types of errors should be display on a node.
	 * 
	 * @return allErrorsActiveProperty
	 */
	public BooleanProperty allErrorsActiveProperty()
	{
		if(mpropAllErrorActive == null)
		{
			// Defaults to true, so ALL error panes take part until this is turned off.
			mpropAllErrorActive = new SimpleBooleanProperty(this, "all errors active", true);
		}
		return mpropAllErrorActive;
	}

	/**
	 * Defines model for component.
	 * 
	 * @return componentModelProperty
	 */
	public ObjectProperty<IWComponentModel> componentModelProperty()
	{
		if(mpropComponentModel == null)
		{
			mpropComponentModel = new SimpleObjectProperty<IWComponentModel>(this, "component model");
			// Order matters: reset styling and connectors, then remove the old model's error
			// nodes, then build for the new one. Resetting the style class also drops the category
			// class that modelAdded appends.
			mpropComponentModel.addListener((observable, oldValue, newValue) -> {

				// reset the style when the model changes
				this.getStyleClass().setAll(DEFAULT_STYLE_CLASS);

				// reset the state
				setInputConnector(null);
				this.outputNodes().clear();

				// clean up after the previous model
				if(oldValue != null)
				{
					modelRemoved(oldValue);
				}

				// add the other
				if(newValue != null)
				{
					modelAdded(newValue);
				}
			});
		}
		return mpropComponentModel;
	}

	/**
	 * 
	 * Create the default skin
	 * 
	 * @see javafx.scene.control.Control#createDefaultSkin()
	 */
	@Override
	protected Skin<?> createDefaultSkin()
	{
		return new WorkflowMapComponentSkin(this);
	}

	/**
	 * 
	 * Create the error output connectors
	 * 
	 * @param mod
	 *            model
	 * @param err
	 *            error type
	 * @return the node
	 */
	protected WorkflowMapComponentOutput createErrorOutputNode(final IWComponentModel mod,
		final WorkflowRuntimeError err)
	{
		final WorkflowMapComponentOutput nodeOutput = new WorkflowMapComponentOutput(WorkflowMapComponentView.this);
		// Error connectors are always flagged as error nodes and placed on the right side.
		nodeOutput.errorNodeProperty().set(true);

		if(mod != null)
		{
			nodeOutput.setComponentVIID(mod.getVIID());
			final PropertyChangeListener lsnName = (e) -> {
				nodeOutput.titleProperty().set(mod.getName());
			};
			nodeOutput.getProperties().put(PropertyChangeListener.class, lsnName);
			mod.addPropertyChangeListener("name", lsnName);
			nodeOutput.titleProperty().set(mod.getName());
		}

		// Without a model, the VIID part of the UID is the empty string.
		nodeOutput.setUID(ErrorOutputParser.createUID((mod == null) ? "" : mod.getVIID(), err.getID()));

		// --special case for error visualization since the error node itself might be collapsed
		// and the node then connects to something else...

		// -- X
		nodeOutput.attachXProperty().unbind();
		nodeOutput.attachXProperty().bind(
			Bindings.createDoubleBinding(() -> {
				// While the error collection pane is expanded at all (progress above 0), the
				// connector attaches at its own centre. Once the pane is fully collapsed, it
				// attaches at the centre of the error pane instead, because the connector itself
				// may then be hidden. The listed dependencies re-evaluate this on expansion, on
				// moves of this view, on resizes and on moves of the connector.
				return (getErrorNode().expandedProgressProperty().get() > 0.0) ? CorbitClientUtil.getCenterPointInMap(
					nodeOutput).getX() : CorbitClientUtil.getCenterPointInMap(getErrorNode()).getX();
			}, getErrorNode().expandedProgressProperty(), locationChangeProperty(), layoutBoundsProperty(), nodeOutput
				.boundsInParentProperty()));

		// -- Y
		nodeOutput.attachYProperty().unbind();
		nodeOutput.attachYProperty().bind(
			Bindings.createDoubleBinding(() -> {
				// Same rule as for X: the connector's own centre while expanded at all, the error
				// pane's centre when collapsed.
				return (getErrorNode().expandedProgressProperty().get() > 0.0) ? CorbitClientUtil.getCenterPointInMap(
					nodeOutput).getY() : CorbitClientUtil.getCenterPointInMap(getErrorNode()).getY();
			},
				getErrorNode().expandedProgressProperty(),
				locationChangeProperty(),
				layoutBoundsProperty(),
				nodeOutput.boundsInParentProperty()));

		// postfix..
		nodeOutput.setSide(Side.RIGHT);
		nodeOutput.getChildren().add(LFXUtil.createCircleIconPane(12, "arrow-right"));

		return nodeOutput;
	}

	/**
	 * Create the hideable pane
	 * 
	 * @return pane
	 */
	protected Node createHideableContentPane()
	{
		// Null means the view has no hideable content.
		return null;
	}

	/**
	 * 
	 * Create a node for the graph viewer. The connector connects to a set of
	 * current input connectors.
	 * 
	 * @param side
	 *            side
	 * @param iIndex
	 *            index
	 * @param strUID
	 *            UID of the connector
	 * @param strColor
	 *            color key
	 * @return the node
	 */
	private WorkflowMapComponentInput createInputNode(final Side side, final int iIndex, final String strUID,
		final String strColor)
	{
		final WorkflowMapComponentInput node = new WorkflowMapComponentInput(WorkflowMapComponentView.this);

		// get the color for the connector
		node.getStyleClass().add(strColor);
		node.setSide(side);
		node.setComponentVIID(getComponentModel().getVIID());
		node.setUID(strUID);
		StackPane arrow = null;
		// add the correct graphics on the connector..
		switch(side)
		{
			case TOP:
			{
				// Input arrows point into the component from the side the connector sits on.
				arrow = LFXUtil.createCircleIconPane(12, "arrow-down");
				break;
			}
			case BOTTOM:
			{
				arrow = LFXUtil.createCircleIconPane(12, "arrow-up");
				break;
			}
			case LEFT:
			{
				arrow = LFXUtil.createCircleIconPane(12, "arrow-right");
				break;
			}
			case RIGHT:
			{
				arrow = LFXUtil.createCircleIconPane(12, "arrow-left");
				break;
			}
			default:
			{
				break;
			}
		}

		if(arrow != null)
		{
			node.getChildren().add(arrow);
		}

		return node;
	}

	/**
	 * 
	 * Create a node for the graph viewer. The connector connects to a
	 * set of current output connectors.
	 * 
	 * @param side
	 *            side
	 * @param iIndex
	 *            index
	 * @param strUID
	 *            UID of the connector
	 * @param strColor
	 *            color key
	 * @param strTooltip
	 *            tooltip text, or null for none
	 * @return the node
	 */
	private WorkflowMapComponentOutput createOutputNode(final Side side, final int iIndex, final String strUID,
		final String strColor, final String strTooltip)
	{
		WorkflowMapComponentOutput node = new WorkflowMapComponentOutput(WorkflowMapComponentView.this);

		// No tooltip is installed for a null text.
		if(strTooltip != null)
		{
			Tooltip t = new Tooltip();
			t.setText(strTooltip);
			Tooltip.install(node, t);
		}

		// get the color for the connector
		node.getStyleClass().add(strColor);
		node.setSide(side);
		node.setComponentVIID(getComponentModel().getVIID());
		node.setUID(strUID);
		StackPane arrow = null;
		// add the correct graphics on the connector..
		switch(side)
		{
			case TOP:
			{
				// Output arrows point away from the component, opposite to the input arrows.
				arrow = LFXUtil.createCircleIconPane(12, "arrow-up");
				break;
			}
			case BOTTOM:
			{
				arrow = LFXUtil.createCircleIconPane(12, "arrow-down");
				break;
			}
			case LEFT:
			{
				arrow = LFXUtil.createCircleIconPane(12, "arrow-left");
				break;
			}
			case RIGHT:
			{
				arrow = LFXUtil.createCircleIconPane(12, "arrow-right");
				break;
			}
			default:
			{
				break;
			}
		}

		if(arrow != null)
		{
			node.getChildren().add(arrow);
		}

		return node;
	}

	/**
	 * Create the pane for static content
	 * 
	 * @return pane
	 */
	protected Pane createStaticContentPane()
	{
		return new StackPane();
	}

	/**
	 * 
	 * Create the title pane
	 */
	protected Pane createTitlePane()
	{
		HBox pnl = new HBox();

		pnl.getChildren().add(getLabelTitle());

		// prepare for resizing when providing a minimum size
		getLabelTitle().setMaxWidth(Double.MAX_VALUE);
		// Together with the unbounded max width, this lets the title label fill whatever width the
		// title pane gets.
		HBox.setHgrow(getLabelTitle(), Priority.ALWAYS);
		return pnl;
	}

	/**
	 * 
	 * Go into edit mode
	 */
	public void edit()
	{
		// find the model from the component manager and set it to edit!
		IWComponentModel model = getComponentModel();
		// Requires a component model. The model to edit is looked up in the component manager by
		// VCID rather than taken from this view.
		IWComponentModel modToEdit = CorbitClientUtil.getWComponentManager().getModelWithVCID(model.getVCID());
		CorbitClientUtil.editWorkflowComponent(modToEdit);
	}

	/**
	 * Access the list of error connectors
	 * 
	 * @return list of connectors
	 */
	public final ObservableList<WorkflowMapComponentOutput> errorNodes()
	{
		if(mlstError == null)
		{
			mlstError = FXCollections.observableArrayList();

			// add the tracking of the connectors and install them in the view
			// explicitly..
			mlstError.addListener(new ListChangeListener<WorkflowMapComponentOutput>()
			{

				@Override
				public void onChanged(final javafx.collections.ListChangeListener.Change<? extends WorkflowMapComponentOutput> c)
				{
					while(c.next())
					{
						// Each change forwards its removals before its additions to the error
						// collection pane.
						if(!c.getRemoved().isEmpty())
						{
							errorNodesRemoved(c.getRemoved());
						}

						if(!c.getAddedSubList().isEmpty())
						{
							errorNodesAdded(c.getAddedSubList());
						}
					}
				}
			});
		}
		return mlstError;
	}

	/**
	 * Hook when connections are added
	 * 
	 * @param lst
	 *            nodes that were added
	 */
	protected void errorNodesAdded(final List<? extends WorkflowMapComponentOutput> lst)
	{
		// add the nodes
		getErrorNode().errorNodes().addAll(lst);

		// The nodes are handed to the error pane before this loop asks getErrorPane for their
		// UIDs.
		for(final WorkflowMapComponentOutput err : lst)
		{
			// check for All
			if(err.getUID().endsWith(ErrorOutputParser.createUID("", WorkflowRuntimeError.ALL.getID())))
			{
				// This suffix test matches only if createUID puts the error ID part last, so that
				// createUID("", id) is a suffix of createUID(viid, id) for any VIID. The ALL pane
				// is then ignored by its parent whenever allErrorsActive is false.
				getErrorNode().getErrorPane(err.getUID()).ignoredFromParentProperty()
					.bind(allErrorsActiveProperty().not());
			}

			// check for Unidentified error
			if(err.getUID().endsWith(ErrorOutputParser.createUID("", WorkflowRuntimeError.UNKNOWN_ERROR.getID())))
			{
				// Same suffix rule. The unidentified error pane is ignored by its parent whenever
				// unidentifiedErrorActive is false.
				getErrorNode().getErrorPane(err.getUID()).ignoredFromParentProperty()
					.bind(unidentifiedErrorActiveProperty().not());

			}
		}
	}

	/**
	 * Hook when connections are removed
	 * 
	 * @param lst
	 *            nodes that were removed
	 */
	protected void errorNodesRemoved(final List<? extends WorkflowMapComponentOutput> lst)
	{
		// remove the nodes
		getErrorNode().errorNodes().removeAll(lst);
	}

	/**
	 * Is this an error node?
	 * 
	 * @return true if this is an error node
	 */
	public BooleanProperty errorNodeProperty()
	{
		if(mpropErrorNode == null)
		{
			mpropErrorNode = new SimpleBooleanProperty(this, "error node", false);
			mpropErrorNode.addListener((o) -> {

				// Runs on every invalidation, so CSS always sees the current error state.
				pseudoClassStateChanged(PSEUDO_CLASS_ERROR_NODE, isErrorNode());

				// refresh the icon so that it reflects the error state
				if(getComponentModel() != null)
				{
					// Class IDs are lowercased with dots and spaces turned into hyphens, e.g.
					// "Mail.Send Action" becomes "mail-send-action". The extra "error" key marks
					// the icon while the view is an error node.
					LFXUtil.resetIconPane(getTitleGraphic(), "station-component-graphic",
						getComponentModel().getCategory().getCategory().toLowerCase(),
						getComponentModel().getClassID().toLowerCase().replaceAll("[. ]", "-"), isErrorNode() ? "error" : "");
				}

				// Error nodes fade in and out with the workflow error handling preference.
				if(isErrorNode())
				{
					// hide error based on preference
					fadedVisibleProperty().bind(CorbitClientUtil.showWorkflowErrorHandlingProperty());
				}
				else
				{
					// A bound property cannot be set, so the binding to the preference is dropped
					// before forcing non-error nodes fully visible.
					fadedVisibleProperty().unbind();
					fadedVisibleProperty().set(true);
				}

			});
		}

		return mpropErrorNode;
	}

	/**
	 * Some nodes are faded while others are not
	 * 
	 * @return fadedProperty
	 */
	public BooleanProperty fadedVisibleProperty()
	{
		if(mpropFadedVisibility == null)
		{
			// Starts from the current visibility, so the fader only runs on a later change.
			mpropFadedVisibility = new SimpleBooleanProperty(this, "faded visibility", isVisible());
			mpropFadedVisibility.addListener((observable, oldValue, newValue) -> {
				// stop() resets the transition, so play() runs it from the start for rate 1 or
				// from the end for rate -1. A view becoming visible therefore plays the same fade
				// in reverse.
				getFaderMain().stop();
				getFaderMain().setRate(newValue ? -1 : 1);
				getFaderMain().play();
			});
		}
		return mpropFadedVisibility;
	}

	/**
	 * @return The CssMetaData associated with this class, which may include the
	 *         CssMetaData of its super classes.
	 */
	public static List<CssMetaData<? extends Styleable, ?>> getClassCssMetaData()
	{
		return StyleableProperties.STYLEABLES;
	}

	/**
	 * Get the model for the current component
	 * 
	 * @return the model
	 */
	public IWComponentModel getComponentModel()
	{
		return componentModelProperty().get();
	}

	/**
	 * 
	 * @return the CssMetaData associated with this class, which may include the
	 *         CssMetaData of its super classes.
	 */
	@Override
	public List<CssMetaData<? extends Styleable, ?>> getControlCssMetaData()
	{
		return getClassCssMetaData();
	}

	/**
	 * Access the global error pane
	 * 
	 * @return the pane
	 */
	public WorkflowMapComponentErrorCollectionPane getErrorNode()
	{
		if(mnodeError == null)
		{
			mnodeError = new WorkflowMapComponentErrorCollectionPane();
			// Any change in the error pane, such as expanding it, restamps this view's latest
			// change time.
			mnodeError.latestChangeTimeProperty().addListener((observable, oldValue, newValue) -> {

				// when we expand, make sure that this is considered the latest
				// change for the component..
				latestChangeTimeProperty().set(System.nanoTime());
			});
		}
		return mnodeError;
	}

	/**
	 * Get the central main fader
	 * 
	 * @return fader
	 */
	protected FadeTransition getFaderMain()
	{
		if(mfaderMain == null)
		{
			mfaderMain = CorbitClientUtil.createFader(this);
		}
		return mfaderMain;
	}

	/**
	 * Get the input connector for the view
	 * 
	 * @return the connector
	 */
	public WorkflowMapComponentInput getInputConnector()
	{
		return inputConnectorProperty().get();
	}

	/**
	 * Access the label for the DB id
	 * 
	 * @return label
	 */
	public Label getLabelDatabaseID()
	{
		if(mlblDatabaseID == null)
		{
			mlblDatabaseID = new Label();
			mlblDatabaseID.getStyleClass().add("micro-label");
		}
		return mlblDatabaseID;
	}

	/**
	 * 
	 * Access the label for the component
	 * 
	 * @return the label
	 */
	public Label getLabelTitle()
	{
		if(mlblTitle == null)
		{
			mlblTitle = new Label();

			mlblTitle.getStyleClass().add("title");
			mlblTitle.setGraphic(getTitleGraphic());
		}

		return mlblTitle;
	}

	/**
	 * Get the output node with a specific UID
	 * 
	 * @param strUID
	 *            UID to look for
	 * @return the node, or NULL if no found
	 */
	public WorkflowMapComponentOutput getOutputNodeWithUID(final String strUID)
	{
		// Outputs are searched before error nodes and the first UID match wins; null when nothing
		// matches.
		for(final WorkflowMapComponentOutput o : outputNodes())
		{
			if(o.getUID().equals(strUID))
			{
				return o;
			}
		}

		for(final WorkflowMapComponentOutput o : errorNodes())
		{
			if(o.getUID().equals(strUID))
			{
				return o;
			}
		}

		return null;
	}

	/**
	 * Get the pane for hideable content
	 * 
	 * @return pane
	 */
	public Node getPaneHideableContent()
	{
		if(mpnlHideableContent == null)
		{
			// When the factory returns null, the field stays null and the factory is called again
			// on every access, so callers must handle a null pane.
			mpnlHideableContent = createHideableContentPane();

			// add style so that the content can be... styled..
			if(mpnlHideableContent != null)
			{
				mpnlHideableContent.getStyleClass().setAll("hideable-content-view");
			}

		}
		return mpnlHideableContent;
	}

	/**
	 * Get the pane for title content (title, ID)
	 * 
	 * @return pane
	 */
	public Pane getPaneTitle()
	{
		if(mpnlTitle == null)
		{
			// createTitlePane must not return null, since the style class is set without a check.
			mpnlTitle = createTitlePane();

			// add style so that the content can be... styled..
			mpnlTitle.getStyleClass().setAll("title-view");

		}
		return mpnlTitle;
	}

	/**
	 * Get the pane for static content
	 * 
	 * @return pane
	 */
	public Pane getPaneStaticContent()
	{
		if(mpnlStaticContent == null)
		{
			mpnlStaticContent = createStaticContentPane();

			// add style so that the content can be... styled..
			if(mpnlStaticContent != null)
			{
				mpnlStaticContent.getStyleClass().setAll("static-content-view");
			}

		}
		return mpnlStaticContent;
	}

	/**
	 * Get the graphic for the title
	 * 
	 * @return graphic
	 */
	protected StackPane getTitleGraphic()
	{
		if(mpnlTitleGraphic == null)
		{
			mpnlTitleGraphic = LFXUtil.createIconPane(16, "empty");
		}
		return mpnlTitleGraphic;
	}

	/**
	 * Get the viid for the component
	 * 
	 * @return return view
	 */
	@Override
	public String getVIID()
	{
		// Returns "" while no model is set.
		return (getComponentModel() == null) ? "" : getComponentModel().getVIID();
	}

	/**
	 * Should the content be hidden by using a animation effecst?
	 * 
	 * @return true if animated
	 */
	public final BooleanProperty hideableContentAnimatedProperty()
	{
		return mpropHideableContentAnimated;
	}

	/**
	 * 
	 * Does the content show?
	 * 
	 * @return the property
	 */
	public BooleanProperty hideableContentVisibleProperty()
	{
		if(mpropHideableContentVisible == null)
		{
			mpropHideableContentVisible = new SimpleBooleanProperty(this, "hideable content visible", false);
		}
		return mpropHideableContentVisible;
	}

	/**
	 * Define input connector
	 * 
	 * @return input connector
	 */
	private ObjectProperty<WorkflowMapComponentInput> inputConnectorProperty()
	{
		if(mpropInputConnector == null)
		{
			mpropInputConnector = new SimpleObjectProperty<WorkflowMapComponentInput>(this, "input connector");

			// The old binding is dropped first. With a null input the error node flag keeps its
			// last value and becomes settable again.
			mpropInputConnector.addListener((observable, oldValue, newValue) -> {

				// bind..
				errorNodeProperty().unbind();

				if(newValue != null)
				{
					errorNodeProperty().bind(newValue.errorNodeProperty());
				}
			});

		}

		return mpropInputConnector;
	}

	/**
	 * Is this component dragable?
	 * 
	 * @return true, then you can drag this
	 */
	public boolean isDragable()
	{
		return true;
	}

	/**
	 * Is this an error node?
	 * 
	 * @return true, for error nodes
	 */
	public boolean isErrorNode()
	{
		return errorNodeProperty().get();
	}

	/**
	 * 
	 * Should the content be hidden by using a animation effecst?
	 * 
	 * @return true if animated
	 */
	public final boolean isHideableContentAnimated()
	{
		return hideableContentAnimatedProperty().get();
	}

	/**
	 * Should the content be hidden?
	 * 
	 * @return true to show content
	 */
	public boolean isHideableContentVisible()
	{
		return hideableContentVisibleProperty().get();
	}

	/**
	 * Implementation of selected
	 * 
	 * @return true if selected
	 */
	@Override
	public boolean isSelected()
	{
		return selectedProperty().get();
	}

	/**
	 * Access the last time the component changed
	 * 
	 * @return property
	 */
	public LongProperty latestChangeTimeProperty()
	{
		if(mpropLatestChange == null)
		{
			mpropLatestChange = new SimpleLongProperty(this, "Latest change time", System.currentTimeMillis());
		}
		return mpropLatestChange;
	}

	/**
	 * Defines a property that set as changed everytime the location of the
	 * component changes.
	 * 
	 * @return locationChangeProperty
	 */
	public LongProperty locationChangeProperty()
	{
		if(mpropLocationChange == null)
		{
			mpropLocationChange = new SimpleLongProperty(this, "location change");
		}
		return mpropLocationChange;
	}

	/**
	 * Define x location of component
	 * 
	 * @return locationXProperty
	 */
	public ReadOnlyDoubleProperty locationXProperty()
	{
		return locationXPropertyImpl();
	}

	/**
	 * 
	 * Define x location of component
	 * 
	 * @return locationXProperty
	 */
	private DoubleProperty locationXPropertyImpl()
	{
		if(mpropLocationX == null)
		{

			mpropLocationX = new SimpleDoubleProperty(this, "x location");

		}
		return mpropLocationX;
	}

	/**
	 * Define y location of component
	 * 
	 * @return locationYProperty
	 */
	public ReadOnlyDoubleProperty locationYProperty()
	{
		return locationYPropertyImpl();
	}

	/**
	 * Define y location of component
	 * 
	 * @return value
	 */
	private DoubleProperty locationYPropertyImpl()
	{
		if(mpropLocationY == null)
		{
			mpropLocationY = new SimpleDoubleProperty(this, "y location");
		}
		return mpropLocationY;
	}

	/**
	 * Hook when the model changes
	 * 
	 * @param mod
	 *            new model
	 */
	protected void modelAdded(final IWComponentModel mod)
	{
		// reset the icon pane when the model changes

		LFXUtil.resetIconPane(getTitleGraphic(), "station-component-graphic",
			mod.getCategory().getCategory().toLowerCase(), mod.getClassID().toLowerCase().replaceAll("[. ]", "-"));

		// create the I/O given the category

		int iLeft = 0;
		int iBottom = 0;

		if(mod.getConnectorInputUID() != null)
		{
			// iLeft and iBottom count connectors per side. The input, when present, takes left
			// index 0 ahead of any pass-on output.
			setInputConnector(createInputNode(Side.LEFT, iLeft++, mod.getConnectorInputUID(), ""));
		}

		// getComponentModel() equals mod here, since the listener runs after the property has
		// changed. ACTION models must implement IWorkflowActionModel and FILTER models
		// IWorkflowFilterModel, or the casts throw ClassCastException.
		switch(getComponentModel().getCategory())
		{
			case ACTION:
			{
				// add the output connectors.
				if(((IWorkflowActionModel)mod).getConnectorPassonUID() != null)
				{
					outputNodes().add(
						createOutputNode(Side.LEFT, iLeft++, ((IWorkflowActionModel)mod).getConnectorPassonUID(),
							"output", TextUtil.get("tooltip.actionConnector.passon")));
				}

				for(final WorkflowConnectorBase wcb : ((IWorkflowActionModel)mod).getAdditionalOutputs())
				{
					outputNodes().add(
						createOutputNode(Side.BOTTOM, iBottom++, wcb.getUID(), wcb.getColorKey(),
							TextUtil.get(wcb.getTooltipKey())));
				}
				break;
			}
			// Filters always get three outputs: pass-on on the left, then pass and no-pass on the
			// bottom. Unlike actions, the pass-on UID is not checked for null.
			case FILTER:
			{
				// add the output connectors..
				outputNodes().add(
					createOutputNode(Side.LEFT, iLeft++, ((IWorkflowFilterModel)mod).getConnectorPassonUID(),
						"output", TextUtil.get("tooltip.filterConnector.passon")));
				outputNodes().add(
					createOutputNode(Side.BOTTOM, iBottom++, ((IWorkflowFilterModel)mod).getConnectorPassUID(), "pass",
						TextUtil.get("tooltip.filterConnector.pass")));
				outputNodes().add(
					createOutputNode(Side.BOTTOM, iBottom++, ((IWorkflowFilterModel)mod).getConnectorNoPassUID(),
						"no-pass", TextUtil.get("tooltip.filterConnector.noPass")));
				break;
			}
			default:
			{
				break;
			}
		}

		// may not be a global error, but a component specitic..
		for(final WorkflowRuntimeError err : mod.getPossibleErrors())
		{
			errorNodes().add(createErrorOutputNode(mod, err));
		}

		// push down style in to the skin of the view
		this.getStyleClass().add(mod.getCategory().getCategory().toLowerCase());

		// change that shall happen whenever the name changes
		mlsnModelName = (e) -> {
			getLabelTitle().textProperty().set(mod.getName());
		};
		mod.addPropertyChangeListener("name", mlsnModelName);

		// show the current name
		getLabelTitle().textProperty().set(mod.getName());

		// change that shall happen whenever the database ID changes
		mlsnModelDatabaseID = (e) -> {
			// Only positive database IDs are shown; 0 or less clears the label.
			getLabelDatabaseID().textProperty().set((mod.getDatabaseID() > 0) ? (mod.getDatabaseID() + "") : "");
		};
		mod.addPropertyChangeListener("databaseID", mlsnModelDatabaseID);

		// show the current database ID
		getLabelDatabaseID().textProperty().set((mod.getDatabaseID() > 0) ? (mod.getDatabaseID() + "") : "");

	}

	/**
	 * 
	 * Model was removed..
	 * 
	 * @param mod
	 *            model to remove
	 */
	protected void modelRemoved(final IWComponentModel mod)
	{
		final List<WorkflowMapComponentOutput> lstRemove = new ArrayList<WorkflowMapComponentOutput>();

		// Error nodes are matched by VIID. The inner loop repeats once per possible error, so the
		// same node can be collected several times, which removeAll tolerates. A model reporting
		// no possible errors removes nothing.
		for(final WorkflowRuntimeError err : mod.getPossibleErrors())
		{
			// collect the error nodes that belong to the removed model
			for(final WorkflowMapComponentOutput node : errorNodes())
			{
				if(node.getComponentVIID().equals(mod.getVIID()))
				{
					lstRemove.add(node);
				}
			}
		}

		errorNodes().removeAll(lstRemove);
		for(final WorkflowMapComponentOutput node : lstRemove)
		{
			mod.removePropertyChangeListener("name", (PropertyChangeListener)node.getProperties().get(PropertyChangeListener.class));
		}
		lstRemove.clear();

		// stop following the removed model's name and database ID
		if(mlsnModelName != null)
		{
			mod.removePropertyChangeListener("name", mlsnModelName);
			mlsnModelName = null;
		}
		if(mlsnModelDatabaseID != null)
		{
			mod.removePropertyChangeListener("databaseID", mlsnModelDatabaseID);
			mlsnModelDatabaseID = null;
		}

	}

	/**
	 * Move component
	 * 
	 * @see IWorkflowMapUIComponent#move(double, double)
	 */
	@Override
	public void move(final double dDeltaX, final double dDeltaY)
	{
		// Clamps each delta so the location never goes below zero. Example: x = 30 and dDeltaX =
		// -50 give a real delta of -30, so x ends at 0.
		final double dRealDX = Math.max(dDeltaX, -1 * locationXProperty().get());
		final double dRealDY = Math.max(dDeltaY, -1 * locationYProperty().get());

		/* Move to the new location */
		final double dX = locationXProperty().get() + dRealDX;
		final double dY = locationYProperty().get() + dRealDY;

		// update the location..
		setLocation(dX, dY, false);

	}

	/**
	 * Provide access to the output connectors in the map
	 * 
	 * @return access to the connectors
	 */
	public final ObservableList<WorkflowMapComponentOutput> outputNodes()
	{
		if(mlstOutput == null)
		{
			mlstOutput = FXCollections.observableArrayList();

			// track the error state of the connectors
			mlstOutput.addListener(new ListChangeListener<WorkflowMapComponentOutput>()
			{

				@Override
				public void onChanged(
					final javafx.collections.ListChangeListener.Change<? extends WorkflowMapComponentOutput> c)
				{
					while(c.next())
					{
						// Each listed output follows the view's error state. Because its flag is
						// bound, it cannot be set directly while in the list; removal below
						// releases it.
						for(final WorkflowMapComponentOutput conn : c.getAddedSubList())
						{
							// follow the error state of the view
							conn.errorNodeProperty().bind(WorkflowMapComponentView.this.errorNodeProperty());
						}

						for(final WorkflowMapComponentOutput conn : c.getRemoved())
						{
							// stop following the error state
							conn.errorNodeProperty().unbind();
						}

					}
				}
			});
		}
		return mlstOutput;
	}

	/**
	 * Selected property
	 * 
	 * @return selectedProperty
	 */
	public final BooleanProperty selectedProperty()
	{
		if(mpropSelected == null)
		{
			mpropSelected = new SimpleBooleanProperty(this, "selected", false);

			// this is really only to support CSS. Don't hook in more stuff
			mpropSelected.addListener((observable) -> {
				pseudoClassStateChanged(PseudoClass.getPseudoClass("selected"), isSelected());
			});
		}
		return mpropSelected;
	}

	/**
	 * Set component model
	 * 
	 * @param mod
	 *            the model
	 */
	public void setComponentModel(final IWComponentModel mod)
	{
		componentModelProperty().set(mod);
	}

	/**
	 * Should the content be hidden by using a animation effecst?
	 * 
	 * @param value
	 *            true if animated
	 */
	public final void setHideableContentAnimated(final boolean value)
	{
		hideableContentAnimatedProperty().set(value);
	}

	/**
	 * 
	 * Set the hideable content of the component
	 * 
	 * @param fVisible
	 *            should it be shown?
	 */
	public void setHideableContentVisible(final boolean fVisible)
	{
		hideableContentVisibleProperty().set(fVisible);
	}

	/**
	 * Set the input connector
	 * 
	 * @param node
	 *            input connector
	 */
	private void setInputConnector(final WorkflowMapComponentInput node)
	{
		inputConnectorProperty().set(node);
	}

	/**
	 * Set location of the component
	 * 
	 * @param dX
	 *            x location
	 * @param dY
	 *            y location
	 * @param fSilent
	 *            silent update
	 */
	public void setLocation(final double dX, final double dY, final boolean fSilent)
	{
		// An unchanged position returns early, so locationChange is not stamped and the attach
		// point bindings that depend on it are not recomputed.
		if(locationXPropertyImpl().get() == dX && locationYPropertyImpl().get() == dY)
		{
			return;
		}

		locationXPropertyImpl().set(dX);
		locationYPropertyImpl().set(dY);
		// The nanoTime value serves only as a change stamp. Any new value invalidates dependent
		// bindings, so only its difference from the previous value matters.
		locationChangeProperty().set(System.nanoTime());
	}

	/**
	 * Set selected
	 * 
	 * @see IWorkflowMapUIComponent#setSelected(boolean)
	 */
	@Override
	public void setSelected(final boolean fSelected)
	{
		selectedProperty().set(fSelected);
	}

	/**
	 * Access the TITLE property
	 * 
	 * @return property
	 */
	public StringProperty titleProperty()
	{
		return getLabelTitle().textProperty();
	}

	/**
	 * A tooltip textproperty that will be set whenever something changes in the
	 * component..
	 * 
	 * @return tooltip
	 */
	public StringProperty tooltipTextProperty()
	{
		if(mpropTooltipText == null)
		{
			mpropTooltipText = new SimpleStringProperty(this, "tooltip text", "");
			mpropTooltipText
				.bind(
					Bindings
						.createStringBinding(
							() -> {
								// Recomputed only when locationX or the model changes, so a title
								// change on its own does not refresh the text.
								return titleProperty().get()
									+ "\n\nVIID " + getVIID();
							}, locationXProperty(), componentModelProperty())
				);
		}

		return mpropTooltipText;
	}

	/**
	 * JUST FOR DEBUGGING...
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return "View of " + ((getComponentModel() == null) ? "-" : getComponentModel().toString());
	}

	/**
	 * Defines if error connection of type "Unidentified error" should be
	 * display on a node?
	 * 
	 * @return unidentifiedErrorActiveProperty
	 */
	public BooleanProperty unidentifiedErrorActiveProperty()
	{
		if(mpropUnidentifiedErrorActive == null)
		{
			mpropUnidentifiedErrorActive = new SimpleBooleanProperty(this, "unidentified error active", true);
		}
		return mpropUnidentifiedErrorActive;
	}

	/**
	 * Local stylable properties
	 */
	private static class StyleableProperties
	{
		private static final CssMetaData<WorkflowMapComponentView, Boolean> HIDEABLE_CONTENT_ANIMATED	= new CssMetaData<WorkflowMapComponentView, Boolean>(
																											"hideable-content-animated",
																											StyleConverter.getBooleanConverter(),
																											Boolean.TRUE)
																										{

																											@Override
																											public boolean isSettable(
																												final WorkflowMapComponentView n)
																											{
																												// CSS may not override the value while the property
																												// is bound.
																												if((n.mpropHideableContentAnimated != null)
																													&& n.mpropHideableContentAnimated
																														.isBound())
																												{
																													return false;
																												}
																												return true;
																											}

																											@Override
																											public StyleableProperty<Boolean> getStyleableProperty(
																												final WorkflowMapComponentView n)
																											{
																												// The cast holds because the field is always a
																												// StyleableBooleanProperty.
																												return (StyleableProperty<Boolean>)n
																													.hideableContentAnimatedProperty();
																											}
																										};

		private static final List<CssMetaData<? extends Styleable, ?>>	STYLEABLES	= Collections
																						.unmodifiableList(buildStyleables());

		private static List<CssMetaData<? extends Styleable, ?>> buildStyleables()
		{
			final List<CssMetaData<? extends Styleable, ?>> styleables = new ArrayList<CssMetaData<? extends Styleable, ?>>(
				Labeled.getClassCssMetaData());
			styleables.add(StyleableProperties.HIDEABLE_CONTENT_ANIMATED);
			return styleables;
		}
	}

}
