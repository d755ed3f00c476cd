/*
 * Lets the user give one string value either by picking from a combo box or by typing into a macro
 * text field, with two radio buttons in one toggle group choosing which side is active. The value
 * property is the single source: setting it writes the text field and, on a later pulse, selects a
 * matching combo item and the combo side, or else the macro side. Picking in the combo writes the
 * item's string form back to the value. Listeners on the combo's items list keep the active side
 * consistent as items come and go. The silent flag stops echoed changes from feeding back into the
 * value.
 */
package se.obmevo.corbit.client;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import se.obmevo.fx.AChangePane;
import se.obmevo.fx.control.MacroTextField;

public class ComboMacroFieldSelection<T> extends AChangePane {
	/**
	 * Created lazily and reused so that the same instance can be removed from an old items list
	 * and added to a new one.
	 */
	private ListChangeListener<T> mlistenerItems;
	private StringProperty mpropValue;
	private ToggleGroup mgroupToggle;
	private GridPane mpnlContent;
	private RadioButton mrbtnCombo;
	private BPlusComboBox<T> mcmb;
	private RadioButton mrbtnMacroField;
	private MacroTextField mtf;

	/**
	 * A non-blank strTextFieldTitle is shown as a label at the left of the macro field.
	 */
	public ComboMacroFieldSelection (BPlusComboBox<T> cmb, String strTextFieldTitle) {
		mcmb = cmb;
		// When the whole items list is replaced, the listener moves to the new list, and the old
		// and new contents are treated as removed and added.
		cmb.itemsProperty().addListener((p,oldV,newV) -> {
			if(oldV != null) {
				oldV.removeListener(getListenerItems());
				comboValuesRemoved(oldV);
			}
			if(newV != null) {
				newV.addListener(getListenerItems());
				// Deferred so that it runs after any side switch queued by the removal above
				Platform.runLater( () -> comboValuesAdded(newV));
			}
		});
		// Covers the initial list; later list replacements are handled by the itemsProperty
		// listener above.
		cmb.getItems().addListener(getListenerItems());
		// A pick in the combo is stored as the item's string form.
		cmb.addEventHandler(ActionEvent.ACTION, e -> {
			valueProperty().set(cmb.itemToString(cmb.getValue()));
		});
		// The value is still its initial empty string here, so this only selects the combo if an
		// item's string form is empty.
		comboValuesAdded(cmb.getItems());

		getStyleClass().add("combo-macrofield-selection-container");
		getChildren().add(getPaneContent());
		if(strTextFieldTitle != null) {
			if(!strTextFieldTitle.isBlank()) {
				Label lblTitle = new Label(strTextFieldTitle);
				lblTitle.getStyleClass().add("label-unit");
				getTextField().setLeft(lblTitle);
			}
		}
	}

	@Override
	protected void clearImpl() {
		// Clearing the value first makes valueSet empty the text field. The last step leaves the
		// macro side active and the combo disabled.
		valueProperty().set("");
		getCombo().getSelectionModel().clearSelection();
		getTextField().clear();
		getToggleGroup().selectToggle(getRadioMacroField());
	}

	/**
	 * Acts only while the combo side is inactive. If an added item's string form equals the
	 * current value, that item becomes the combo value on a later pulse, and the combo radio is
	 * selected when shouldSelectComboRadio allows it. Only the first match is used.
	 */
	protected void comboValuesAdded(List<? extends T> lstData) {
		if(!getRadioCombo().isSelected()) {
			for(T data : lstData) {
				if(getCombo().itemToString(data).equals(valueProperty().get())) {
					// Pick the value from the selection, but don't react on events
					Platform.runLater( () -> {
						setSilent(true);
						getCombo().setValue(data);
						if(shouldSelectComboRadio(data))
							getRadioCombo().setSelected(true);
						setSilent(false);
					});
					break;
				}
			}
		}
	}
	/**
	 * Mirror of comboValuesAdded: if the combo side is active and a removed item matches the
	 * value, the macro side is selected on a later pulse. The text field already holds the value
	 * as text.
	 */
	protected void comboValuesRemoved(List<? extends T> lstData) {
		if(getRadioCombo().isSelected()) {
			for(T data : lstData) {
				if(getCombo().itemToString(data).equals(valueProperty().get())) {
					// Switch to the macro field, but don't react on events
					Platform.runLater( () -> {
						setSilent(true);
						getRadioMacroField().setSelected(true);
						setSilent(false);
					});
					break;
				}
			}
		}
	}
	public BPlusComboBox<T> getCombo() {
		return mcmb;
	}
	/**
	 * Removals are handled at once, which queues any side switch; additions are queued after it.
	 * The added sublist is copied because a Change is only valid during onChanged.
	 */
	public ListChangeListener<T> getListenerItems() {
		if(mlistenerItems == null) {
			mlistenerItems = new ListChangeListener<T>() {
				@Override
				public void onChanged(Change<? extends T> c) {
					while(c.next()) {
						if(c.wasRemoved()) 
							comboValuesRemoved(c.getRemoved());
						if(c.wasAdded()) {
							// Deferred so that it runs after any side switch queued by a removal
							List<T> lstAdded = new ArrayList<T>(c.getAddedSubList());
							Platform.runLater( () -> comboValuesAdded(lstAdded));
						}
					}
				}
			};
		}
		return mlistenerItems;
	}
	public GridPane getPaneContent() {
		if(mpnlContent == null) {
			mpnlContent = new GridPane();
			mpnlContent.setAlignment(Pos.CENTER_LEFT);
			mpnlContent.setMaxWidth(Double.MAX_VALUE);	// Give up possible max size for the TextField
			mpnlContent.getStyleClass().add("combo-macrofield-selection");

			HBox pnlCombo = new HBox();
			pnlCombo.setAlignment(Pos.CENTER_LEFT);
			pnlCombo.setSpacing(8);
			pnlCombo.getChildren().add(getRadioCombo());
			pnlCombo.getChildren().add(getCombo());
			mpnlContent.add(pnlCombo, 0, 0);

			HBox pnlMacroField = new HBox();
			pnlMacroField.setMaxWidth(Double.MAX_VALUE);	// Give up possible max size for the TextField
			pnlMacroField.setAlignment(Pos.CENTER_LEFT);
			pnlMacroField.setSpacing(8);
			pnlMacroField.getChildren().add(getRadioMacroField());
			pnlMacroField.getChildren().add(getTextField());
			// The macro side takes all spare horizontal width, while the combo column keeps its
			// preferred size.
			HBox.setHgrow(getTextField(), Priority.ALWAYS);
			mpnlContent.add(pnlMacroField, 1, 0);
			GridPane.setMargin(pnlMacroField, new Insets(0, 0, 0, 34));
			GridPane.setFillWidth(pnlMacroField, true);
			GridPane.setHgrow(pnlMacroField, Priority.ALWAYS);
		}
		return mpnlContent;
	}
	private RadioButton getRadioCombo() {
		if(mrbtnCombo == null) {
			mrbtnCombo = new RadioButton();
			getToggleGroup().getToggles().add(mrbtnCombo);
		}
		return mrbtnCombo;
	}
	private RadioButton getRadioMacroField() {
		if(mrbtnMacroField == null) {
			mrbtnMacroField = new RadioButton();
			getToggleGroup().getToggles().add(mrbtnMacroField);
		}
		return mrbtnMacroField;
	}
	private MacroTextField getTextField() {
		if(mtf == null) {
			mtf = new MacroTextField(CorbitClientUtil.getMacroListFull());
			// Typing updates the value unless a silent change is in progress, such as valueSet
			// writing the text back.
			mtf.textProperty().addListener((p,oldS,newS) -> {
				if(!isSilent())
					valueProperty().set(newS);
			});
			mtf.setMaxWidth(Double.MAX_VALUE);	// Give away possible max size to let the containerPane pick the setting
		}
		return mtf;
	}
	private ToggleGroup getToggleGroup() {
		if(mgroupToggle == null) {
			mgroupToggle = new ToggleGroup();
			mgroupToggle.selectedToggleProperty().addListener((p,oldT,newT) -> {
				// Only the control beside the selected radio is enabled. With no toggle selected,
				// both are disabled.
				getCombo().setDisable(!getRadioCombo().equals(newT));
				getTextField().setDisable(!getRadioMacroField().equals(newT));
			});
		}
		return mgroupToggle;
	}
	public String getValue() {
		return valueProperty().get();
	}
	public void setValue(String str) {
		valueProperty().set(str);
	}
	/**
	 * Subclass hook: returning false keeps the macro side active even when the value matches a
	 * combo item.
	 */
	protected boolean shouldSelectComboRadio(T data) {
		return true;
	}
	private StringProperty valueProperty() {
		if(mpropValue == null) {
			mpropValue = new SimpleStringProperty(this, "value", "");
			// valueSet runs silently so that its write to the text field does not set the value
			// again. fireChange is called only if isSilent is false after the reset.
			mpropValue.addListener( (p,oldS,newS) -> {
				setSilent(true);
				valueSet(newS);
				setSilent(false);
				if(!isSilent())
					fireChange();
			});
		}
		return mpropValue;
	}
	private void valueSet(String strValue) {
		// The text is written only when it differs, and a null value is shown as an empty string.
		if(!getTextField().getText().equals(strValue == null ? "" : strValue))
			getTextField().setText(strValue == null ? "" : strValue);
		// On a later pulse, the first item whose string form equals the value becomes the combo
		// value and the combo side is chosen. Otherwise the macro side is chosen. Example: value
		// "A4" with an item shown as "A4" selects that item; "xyz" with no match selects the macro
		// field.
		Platform.runLater( () -> {
			T value = null;
			for(T data : getCombo().getItems()) {
				if(getCombo().itemToString(data).equals(strValue)) {
					getCombo().setValue(data);
					value = data;
					break;
				}
			}
			getToggleGroup().selectToggle(value != null && shouldSelectComboRadio(value) ? getRadioCombo() : getRadioMacroField());
		});
	}
}
