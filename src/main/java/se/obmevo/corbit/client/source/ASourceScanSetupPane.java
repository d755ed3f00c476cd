package se.obmevo.corbit.client.source;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.layout.GridPane;

import se.obmevo.corbit.client.workflowcomponent.source.setup.ASourceSetupPane;
import se.obmevo.corbit.common.ScheduleModel;
import se.obmevo.fx.ASetupPane;
import se.obmevo.util.TextUtil;

/**
 * The abstract base class for source scan pane implementations. Any UI component
 * that provides management and manipulation of schedule settings must inherit
 * from this class.
 */
public abstract class ASourceScanSetupPane extends ASetupPane<ScheduleModel> {

	/**
	 * This is the source setup pane this scan pane belongs to.
	 */
	private ASourceSetupPane mpnl;

	/**
	 * The grid pane that contains the scan setup UI elements.
	 */
	private GridPane mpnlGrid;

	/**
	 * The text property that reflects the state of the scan setup pane.
	 */
	private StringProperty mpropDescription;

	/**
	 * Construct a new instance of {@link ASourceScanSetupPane}.</br>
	 * NOTE: this constructor must be called by derived classes' constructors.
	 * 
	 * @param pnl
	 *            The source setup pane this scan setup pane belongs to.
	 */
	public ASourceScanSetupPane(ASourceSetupPane pnl) {
		mpnl = pnl;
		// initUI runs inside this constructor, so a subclass's fillContent runs before the
		// subclass's own field initializers and constructor body. Subclasses must therefore create
		// what fillContent needs lazily.
		initUI();
	}

	/**
	 * Get the text property that reflects the state of the scan setup pane.
	 * 
	 * @return The text property that reflects the state of the scan setup pane.
	 */
	public StringProperty descriptionProperty() {
		// Created on first use so it also works when called during a subclass's construction.
		if (mpropDescription == null) {
			mpropDescription = new SimpleStringProperty(this, "description");
		}
		return mpropDescription;
	}

	/**
	 * This method must be implemented by derived classes to fill the scan setup
	 * pane content.
	 * 
	 * @param pnlGrid
	 *            An empty {@link GridPane} object to fill with content.
	 */
	protected abstract void fillContent(GridPane pnlGrid);

	/**
	 * Call this method to get the content pane of this scan setup pane.
	 * 
	 * @return The content pane of this scan setup pane.
	 */
	public final GridPane getPaneContent() {
		// The grid is built and filled only on the first call. Later refills go through updateUI,
		// which reuses this same grid.
		if (mpnlGrid == null) {
			mpnlGrid = new GridPane();
			mpnlGrid.setMaxWidth(Double.MAX_VALUE);
			mpnlGrid.setHgap(13.0);
			mpnlGrid.setVgap(8.0);
			fillContent(mpnlGrid);
		}
		return mpnlGrid;
	}

	/**
	 * Call this method to get the source setup pane.
	 * 
	 * @return The source setup pane.
	 */
	protected ASourceSetupPane getSourcePane() {
		return mpnl;
	}

	/**
	 * This method must be overridden by derived classes to return a string
	 * filled with the setup pane value.
	 * 
	 * @return a string value representing the setup pane's value
	 */
	public abstract String getValueText();

	/**
	 * Add the content pane to the pane itself upon construction.
	 */
	protected void initUI() {
		this.getChildren().add(getPaneContent());
	}

	/**
	 * This method will remove all child components of the content panel and add
	 * the fill method to refill it with content to properly delegate the
	 * fillContent event to all scan setup pane implementers.
	 */
	public void updateUI() {
		// The cached child nodes are added again by fillContent, and JavaFX rejects a node added
		// twice to the same parent, so the grid must be emptied first.
		this.getPaneContent().getChildren().clear();
		fillContent(getPaneContent());
	}

	/**
	 * The string array with week day names.
	 */
	public static final String[] WEEK_DAYS = { TextUtil.get("shortDayMon"),
			TextUtil.get("shortDayTue"), TextUtil.get("shortDayWed"),
			TextUtil.get("shortDayThu"), TextUtil.get("shortDayFri"),
			TextUtil.get("shortDaySat"), TextUtil.get("shortDaySun") };

}
