/*
 * Edits one DatabaseFunctionParameterModel through a grid: value type and placement combos plus a
 * placement field on the first row, then a date format field and a macro-enabled input field
 * below. Every control writes each change straight into the current model and fires the pane's
 * invalidation listener. Setting a new model pushes its five values back into the controls.
 * Choosing a value type adds or removes the date format and input fields. Controls and properties
 * are built lazily on first access.
 */
package se.obmevo.corbit.client;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.controlsfx.control.textfield.CustomTextField;

import se.obmevo.corbit.common.DatabaseFunctionParameterModel;
import se.obmevo.corbit.common.DatabaseParameterPlacementType;
import se.obmevo.corbit.common.DatabaseParameterValueType;
import se.obmevo.fx.AChangePane;
import se.obmevo.fx.IRowItem;
import se.obmevo.fx.control.MacroTextField;
import se.obmevo.util.TextUtil;

public class DatabaseFunctionParameterRow extends AChangePane implements IRowItem {

	private ObjectProperty<DatabaseFunctionParameterModel>	mpropModel;
	private IntegerProperty																	mpropIndex;
	private ObjectProperty<Node>														mpropDisplay;

	/**
	 * Filled in by getPaneTypeContainer (1 and 2) so the value-type listener can put removed
	 * fields back on their own rows; they stay 0 until the grid is built.
	 */
	private int																							ROW_INDEX_DATE_FORMAT	= 0;
	private int																							ROW_INDEX_INPUT				= 0;

	private GridPane																				mpnlTypeContainer;

	private DatabaseParameterValueTypeComboBox							mcmbValue;
	private DatabaseParameterPlacementComboBox							mcmbPlacement;

	private CustomTextField																	mtfPlacement;
	private CustomTextField																	mtfDateFormat;
	private MacroTextField																	mtfInputValue;

	/**
	 * Building the grid here creates every control and records the row indexes before any model is
	 * set.
	 */
	public DatabaseFunctionParameterRow() {

		HBox h = new HBox();
		h.setSpacing(8);
		h.getStyleClass().addAll("database-parameter-row", "function");

		h.getChildren().addAll(getPaneTypeContainer());

		getChildren().add(h);
	}

	public DatabaseFunctionParameterRow(DatabaseFunctionParameterModel mod) {
		this();

		// A non-null model different from the current one fires the model listener, which copies
		// its values into the controls.
		modelProperty().set(mod);
	}

	/**
	 * Because each control writes through to the model, clearing also stores VARCHAR, INDEX and
	 * empty texts in the current model.
	 */
	protected void clearImpl() {
		getComboValue().setValue(DatabaseParameterValueType.VARCHAR);
		getComboPlacement().setValue(DatabaseParameterPlacementType.INDEX);

		getTextFieldPlacement().clear();
		getTextFieldDateFormat().clear();
		getTextFieldInputValue().clear();
	}

	public ObjectProperty<Node> displayProperty() {
		if (mpropDisplay == null) {
			// The displayed node defaults to the row itself.
			mpropDisplay = new SimpleObjectProperty<Node>(this, "display", this);
		}

		return mpropDisplay;
	}

	private DatabaseParameterPlacementComboBox getComboPlacement() {
		if (mcmbPlacement == null) {
			mcmbPlacement = new DatabaseParameterPlacementComboBox();
			mcmbPlacement.valueProperty()
										.addListener(getInvalidationListener());

			mcmbPlacement.valueProperty()
										.addListener((observable,
																	oldValue,
																	newValue) -> {

											// Guarded because setModel accepts null.
											if (getModel() != null) {
												getModel().setPlacementType(newValue);
											}
										});
		}

		return mcmbPlacement;
	}

	private DatabaseParameterValueTypeComboBox getComboValue() {
		if (mcmbValue == null) {
			mcmbValue = new DatabaseParameterValueTypeComboBox();
			mcmbValue.valueProperty()
								.addListener(getInvalidationListener());

			mcmbValue.valueProperty()
								.addListener((observable,
															oldValue,
															newValue) -> {

									if (getModel() != null) {
										getModel().setValueType(newValue);
									}

									// Date format field is only shown for date values
									if (DatabaseParameterValueType.DATE.equals(newValue)) {
										if (getTextFieldDateFormat().getParent() == null) {
											getPaneTypeContainer().add(getTextFieldDateFormat(), 0, ROW_INDEX_DATE_FORMAT, 2, 1);
										}
									} else {
										// Removing a field that isn't in the grid does nothing, so
										// repeated non-DATE choices are harmless.
										getPaneTypeContainer().getChildren().remove(getTextFieldDateFormat());
									}

									// NULL values take no input
									if (DatabaseParameterValueType.NULL.equals(newValue)) {
										// Only the field is hidden; the model keeps its last input
										// value.
										getPaneTypeContainer().getChildren().remove(getTextFieldInputValue());
									} else {
										if (getTextFieldInputValue().getParent() == null) {
											// The input field spans all three columns.
											getPaneTypeContainer().add(getTextFieldInputValue(), 0, ROW_INDEX_INPUT, 3, 1);
										}
									}
								});
		}

		return mcmbValue;
	}

	@Override
	public int getIndex() {
		return indexProperty().get();
	}

	public DatabaseFunctionParameterModel getModel() {
		return modelProperty().get();
	}

	private GridPane getPaneTypeContainer() {
		if (mpnlTypeContainer == null) {
			mpnlTypeContainer = new GridPane();
			mpnlTypeContainer.setHgap(8);
			mpnlTypeContainer.setVgap(8);
			mpnlTypeContainer.getStyleClass().add("type-container");
			HBox.setHgrow(mpnlTypeContainer, Priority.ALWAYS);

			// Layout: row 0 holds both combos and the placement field, row 1 the date format (2
			// columns), row 2 the input (3 columns). Both lower fields start in the grid until the
			// value type changes.
			int iRow = 0;
			mpnlTypeContainer.add(getComboValue(), 0, iRow, 1, 1);
			mpnlTypeContainer.add(getComboPlacement(), 1, iRow, 1, 1);
			// The extra left margin of 8 adds to the hgap of 8, giving 16 between the two combos.
			GridPane.setMargin(getComboPlacement(), new Insets(0, 0, 0, 8));

			mpnlTypeContainer.add(getTextFieldPlacement(), 2, iRow++, 1, 1);

			ROW_INDEX_DATE_FORMAT = iRow;
			mpnlTypeContainer.add(getTextFieldDateFormat(), 0, iRow++, 2, 1);

			ROW_INDEX_INPUT = iRow;
			mpnlTypeContainer.add(getTextFieldInputValue(), 0, iRow++, 3, 1);
		}

		return mpnlTypeContainer;
	}

	private CustomTextField getTextFieldDateFormat() {
		if (mtfDateFormat == null) {
			mtfDateFormat = new CustomTextField();

			Label lblDateFormat = new Label(TextUtil.get("dateFormat"));
			lblDateFormat.getStyleClass().add("label-unit");
			mtfDateFormat.setLeft(lblDateFormat);

			mtfDateFormat.textProperty().addListener(getInvalidationListener());
			mtfDateFormat.textProperty()
										.addListener((observable,
																	oldValue,
																	newValue) -> {
											if (getModel() != null) {
												getModel().setDateFormat(newValue);
											}
										});
		}

		return mtfDateFormat;
	}

	private MacroTextField getTextFieldInputValue() {
		if (mtfInputValue == null) {
			mtfInputValue = new MacroTextField(CorbitClientUtil.getMacroListFull());
			GridPane.setFillWidth(mtfInputValue, true);
			GridPane.setHgrow(mtfInputValue, Priority.ALWAYS);

			mtfInputValue.setPromptText(TextUtil.get("prompt-databaseParameterInputValue"));
			mtfInputValue.textProperty()
										.addListener(getInvalidationListener());

			mtfInputValue.textProperty()
										.addListener((observable,
																	oldValue,
																	newValue) -> {
											if (getModel() != null) {
												getModel().setValue(newValue);
											}
										});

		}

		return mtfInputValue;
	}

	private CustomTextField getTextFieldPlacement() {
		if (mtfPlacement == null) {
			mtfPlacement = new CustomTextField();

			mtfPlacement.setPromptText(TextUtil.get("prompt-databasePlacementValue"));
			mtfPlacement.textProperty().addListener(getInvalidationListener());

			mtfPlacement.textProperty()
									.addListener((observable,
																oldValue,
																newValue) -> {
										if (getModel() != null) {
											getModel().setPlacementValue(newValue);
										}
									});
		}

		return mtfPlacement;
	}

	@Override
	public IntegerProperty indexProperty() {
		if (mpropIndex == null) {
			mpropIndex = new SimpleIntegerProperty(this, "index");
		}

		return mpropIndex;
	}

	private ObjectProperty<DatabaseFunctionParameterModel> modelProperty() {
		if (mpropModel == null) {
			// Starts with a fresh model, so getModel isn't null until setModel(null). The initial
			// value fires no change event, so it is never pushed into the controls.
			mpropModel = new SimpleObjectProperty<>(this, "model", new DatabaseFunctionParameterModel());
			mpropModel.addListener((observable,
															oldValue,
															newValue) -> {

				// A null model leaves the controls showing the old values. Each setter below fires
				// its control's listener, which writes the same value back into the new model; the
				// value type is set first, so the date field is shown before its text is set.
				if (newValue != null) {
					getComboValue().setValue( newValue.getValueType());
					getComboPlacement().setValue( newValue.getPlacementType());
					getTextFieldPlacement().setText(	 newValue.getPlacementValue());
					getTextFieldDateFormat().setText(	 newValue.getDateFormat());
					getTextFieldInputValue().setText(	 newValue.getValue());
				}
			});
		}

		return mpropModel;
	}

	public void setIndex(int iIndex) {
		indexProperty().set(iIndex);
	}

	public void setModel(DatabaseFunctionParameterModel mod) {
		// Unbinding first is needed because setting a bound JavaFX property throws.
		modelProperty().unbind();
		modelProperty().set(mod);
	}

}
