/*
 * Lets the user build macro text. Picking a macro refills the variant box, picking a variant
 * rebuilds one input per parameter, and every input change recomputes the macro text and its
 * preview. mlstInput holds the inputs in parameter order, so getMacroText can pass their values to
 * createMacroText by index. setMacros supplies the macros and the handlers that Use and Use all
 * call, while Copy puts the same text on the system clipboard.
 */
package se.obmevo.fx.macro;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import se.obmevo.fx.control.MacroParameterTextField;
import se.obmevo.fx.skin.MacroUIUtil;
import se.obmevo.macro.IMacro;

/**
 * Sets up a macro: choose it and its variant, fill in the parameters, see the text it stands for,
 * and copy or use the macro text.
 */
public class MacroSetupNode extends VBox {
	private final ListView<IMacro> mlstMacro = new ListView<>();
	private final Label mlblDescription = new Label();
	private final ComboBox<Integer> mcmbVariant = new ComboBox<>();
	private final VBox mpnlParameter = new VBox(4);
	private final Label mlblMacroText = new Label();
	private final Label mlblPreview = new Label();
	/**
	 * One input per parameter of the current variant, index i for parameter i; rebuilt by
	 * variantChanged.
	 */
	private final List<Node> mlstInput = new ArrayList<>();
	private Consumer<String> mhandlerUse;
	private Consumer<String> mhandlerUseAll;

	public MacroSetupNode() {
		super(8);
		getStyleClass().add("macro-setup");
		mlstMacro.setPrefHeight(160);
		mlstMacro.setCellFactory((view) -> new ListCell<IMacro>() {
			@Override
			protected void updateItem(IMacro item, boolean empty) {
				super.updateItem(item, empty);
				// Shows the name, an en dash and the short description; empty cells show nothing.
				setText(empty || item == null ? null : item.getName() + " \u2013 " + item.getMacroStrings().getShortDescription());
			}
		});
		// Both the shown value and the drop-down list show variant names in place of the bare
		// index.
		mcmbVariant.setButtonCell(createVariantCell());
		mcmbVariant.setCellFactory((view) -> createVariantCell());
		mlblDescription.setWrapText(true);
		mlblPreview.getStyleClass().add("macro-preview");
		mlblMacroText.getStyleClass().add("macro-text");
		Button btnCopy = new Button();
		btnCopy.textProperty().bind(MacroUIUtil.macroSetupTextCopyProperty());
		btnCopy.setOnAction((e) -> {
			ClipboardContent content = new ClipboardContent();
			content.putString(getMacroText());
			Clipboard.getSystemClipboard().setContent(content);
		});
		Button btnUse = new Button();
		btnUse.textProperty().bind(MacroUIUtil.macroSetupTextUseProperty());
		// As the default button, Use also fires on Enter.
		btnUse.setDefaultButton(true);
		btnUse.setOnAction((e) -> {
			if (mhandlerUse != null)
				mhandlerUse.accept(getMacroText());
		});
		Button btnUseAll = new Button();
		btnUseAll.textProperty().bind(MacroUIUtil.macroSetupTextUseAllProperty());
		btnUseAll.setOnAction((e) -> {
			if (mhandlerUseAll != null)
				mhandlerUseAll.accept(getMacroText());
		});
		HBox pnlButton = new HBox(8, btnCopy, btnUseAll, btnUse);
		pnlButton.setAlignment(Pos.CENTER_RIGHT);
		// All three buttons stay disabled while no macro is selected.
		for (Node node : new Node[] { btnCopy, btnUse, btnUseAll })
			node.disableProperty().bind(mlstMacro.getSelectionModel().selectedItemProperty().isNull());
		getChildren().addAll(mlstMacro, mlblDescription, mcmbVariant, mpnlParameter, mlblMacroText, mlblPreview, pnlButton);
		// Selecting a macro runs macroChanged, which ends in variantChanged; changing only the
		// variant runs just variantChanged.
		mlstMacro.getSelectionModel().selectedItemProperty().addListener((o, oldV, newV) -> macroChanged());
		mcmbVariant.valueProperty().addListener((o, oldV, newV) -> variantChanged());
	}

	/** The text the macro text stands for, as far as it can be told here. */
	protected String parseMacroText(String strMacro) throws ParseException {
		// The base version previews the macro text unchanged; a ParseException or RuntimeException
		// from an override shows as its message instead.
		return strMacro;
	}

	/** Shows the macros; handlerUse gets the macro text to insert, handlerUseAll the text to replace all with. */
	public void setMacros(List<IMacro> lstMacro, Consumer<String> handlerUse, Consumer<String> handlerUseAll) {
		mhandlerUse = handlerUse;
		mhandlerUseAll = handlerUseAll;
		// A null list shows no macros; otherwise the first macro is selected, which builds its
		// inputs.
		mlstMacro.getItems().setAll(lstMacro == null ? FXCollections.observableArrayList() : lstMacro);
		if (!mlstMacro.getItems().isEmpty())
			mlstMacro.getSelectionModel().clearAndSelect(0);
	}

	private ListCell<Integer> createVariantCell() {
		return new ListCell<Integer>() {
			@Override
			protected void updateItem(Integer item, boolean empty) {
				super.updateItem(item, empty);
				IMacro macro = mlstMacro.getSelectionModel().getSelectedItem();
				// Reads the selected macro whenever the cell updates, so the names follow the
				// current macro.
				setText(empty || item == null || macro == null ? null : macro.getMacroStrings().getVariantName(item));
			}
		};
	}

	private void macroChanged() {
		IMacro macro = mlstMacro.getSelectionModel().getSelectedItem();
		mlblDescription.setText(macro == null ? "" : macro.getMacroStrings().getLongDescription());
		ObservableList<Integer> lstVariant = FXCollections.observableArrayList();
		for (int i = 0; macro != null && i < macro.getVariantCount(); i++)
			lstVariant.add(i);
		mcmbVariant.setItems(lstVariant);
		// Hidden for one variant or none; managed follows visible, so the hidden box takes no
		// space.
		mcmbVariant.setVisible(lstVariant.size() > 1);
		mcmbVariant.setManaged(mcmbVariant.isVisible());
		mcmbVariant.setValue(lstVariant.isEmpty() ? null : 0);
		// Called directly because the value can stay 0 when switching between macros, and then the
		// value listener doesn't fire.
		variantChanged();
	}

	private void variantChanged() {
		IMacro macro = mlstMacro.getSelectionModel().getSelectedItem();
		// No chosen variant counts as variant 0.
		int iVariant = mcmbVariant.getValue() == null ? 0 : mcmbVariant.getValue();
		mlstInput.clear();
		mpnlParameter.getChildren().clear();
		for (int i = 0; macro != null && i < macro.getVariantParameterCount(iVariant); i++) {
			// A macro with its own inputs may supply one, starting from an empty value. Null falls
			// back to a text field prompting with the parameter name.
			Node input = macro instanceof IMacroUI ? ((IMacroUI) macro).getVariantParameterInputNode(iVariant, i, "", mlstMacro.getItems()) : null;
			if (input == null) {
				MacroParameterTextField tf = new MacroParameterTextField(mlstMacro.getItems());
				tf.setPromptText(macro.getMacroStrings().getVariantParameterName(iVariant, i));
				input = tf;
			}
			// Custom inputs report changes through this event; text inputs also update on each
			// text change below.
			input.addEventHandler(se.obmevo.fx.AChangePane.INVALIDATED_TYPE, (e) -> updateText());
			mlstInput.add(input);
			Label lbl = new Label(macro.getMacroStrings().getVariantParameterName(iVariant, i));
			mpnlParameter.getChildren().add(new VBox(2, lbl, input));
			if (input instanceof TextInputControl)
				((TextInputControl) input).textProperty().addListener((o, oldV, newV) -> updateText());
		}
		updateText();
	}

	/** The macro text of the current choices and inputs. */
	private String getMacroText() {
		IMacro macro = mlstMacro.getSelectionModel().getSelectedItem();
		if (macro == null)
			return "";
		List<String> lstValue = new ArrayList<>();
		for (Node input : mlstInput)
			lstValue.add(valueOf(input));
		return macro.createMacroText(mcmbVariant.getValue() == null ? 0 : mcmbVariant.getValue(), lstValue);
	}

	/** The texts and chosen values of the node's inputs, in order. */
	private static String valueOf(Node node) {
		// Text inputs and combo boxes are checked before Parent, so their skin children are never
		// read. Any other parent joins its children's values in order: an HBox with a field
		// holding "a" and a combo box set to 3 gives "a3". A combo box with no value gives an
		// empty string.
		if (node instanceof TextInputControl)
			return ((TextInputControl) node).getText();
		if (node instanceof ComboBox)
			return ((ComboBox<?>) node).getValue() == null ? "" : ((ComboBox<?>) node).getValue().toString();
		StringBuilder sb = new StringBuilder();
		if (node instanceof Parent)
			for (Node child : ((Parent) node).getChildrenUnmodifiable())
				sb.append(valueOf(child));
		return sb.toString();
	}

	private void updateText() {
		String strMacro = getMacroText();
		mlblMacroText.setText(strMacro);
		try {
			mlblPreview.setText(parseMacroText(strMacro));
		} catch (ParseException | RuntimeException e) {
			mlblPreview.setText(e.getLocalizedMessage());
		}
	}
}
