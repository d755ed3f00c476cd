package se.obmevo.corbit.client;

import javafx.beans.binding.Bindings;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import se.obmevo.fx.AChangePane;
import se.obmevo.fx.DynamicRowList;
import se.obmevo.fx.IRowItem;
import se.obmevo.fx.control.MacroTextField;
import se.obmevo.util.TextUtil;

/**
 * Holds and manages a list of command line parameters.
 */
public class CLIParameterList extends ATransferableDynamicRowList<CLIParameterList.CLIParameterRow> {

	/**
	 * Creates a new instance of CLIParameterList.
	 * @param pnlSetup the setup pane which will be the owner of the List input.
	 */
	public CLIParameterList(ACorbitTransferableSetupPane<?> pnlSetup) {
		super(pnlSetup);
	}

	@Override
	protected CLIParameterRow createRow(DynamicRowList<CLIParameterRow> view) {
		return new CLIParameterRow();
	}

	@Override
	protected String getTransferName(TransferableInputNode input) {
		// One-based like the prompt, e.g. index 0 gives the "parameter" text
		// followed by " 1".
		return new StringBuilder(String.valueOf(TextUtil.get("parameter"))).append(" ").append(((CLIParameterRow)input.getInputNode().getNode()).getIndex() + 1).toString();
	}

	@Override
	protected String getTransferRowPrefix() {
		return "CLI-parameter.";
	}
	
	@Override
	protected Node getTransferSourceNode(CLIParameterRow row) {
		// The value field is the node a row transfers from.
		return row.getInputValue();
	}
	
	/**
	 * One command line parameter, edited in a single text field.
	 */
	public static class CLIParameterRow extends AChangePane implements IRowItem {
		
		private ObjectProperty<Node> mpropDisplay;
		
		private IntegerProperty mpropIndex;
		
		private MacroTextField mtfValue;
		
		/**
		 * Creates a new instance of CLIParameterRow.
		 */
		public CLIParameterRow() {
			HBox h = new HBox();
			h.setSpacing(8);
			h.getChildren().addAll(getInputValue());
			getChildren().add(h);
		}
		
		/**
		 * Creates a new instance of CLIParameterRow.
		 * @param strValue the value which the row gets immediately.
		 */
		public CLIParameterRow(String strValue) {
			this();
			setValue(strValue);
		}

		/**
		 * mtfValue is never null here, because the constructor creates it through getInputValue.
		 */
		protected void clearImpl() {
			mtfValue.setText("");
		}

		public ObjectProperty<Node> displayProperty() {
			if (mpropDisplay == null)
				mpropDisplay = new SimpleObjectProperty<Node>(this, "display", this);
			
			return mpropDisplay;
		}

		public int getIndex() {
			return indexProperty().get();
		}
		
		public MacroTextField getInputValue() {
			if (mtfValue == null) {
				mtfValue = new MacroTextField(CorbitClientUtil.getMacroListFull());
				// The prompt is one-based and is rebuilt whenever the index changes, e.g. index 2
				// passes "3" to the "cliParameterX" text.
				mtfValue.promptTextProperty().bind(Bindings.createStringBinding(()-> {
					return TextUtil.get("cliParameterX", new StringBuilder(String.valueOf(indexProperty().get() + 1)).toString()); //$NON-NLS-1$
				}, indexProperty()));
				// Text edits are reported through the pane's invalidation listener.
				mtfValue.textProperty().addListener(getInvalidationListener());
				mtfValue.setMaxWidth(Double.MAX_VALUE);
				HBox.setHgrow(mtfValue, Priority.ALWAYS);
			}
			return mtfValue;
		}
		
		public String getValue() {
			 return getInputValue().getText();
		}
		
		public IntegerProperty indexProperty() {
			if (mpropIndex == null)
				mpropIndex = new SimpleIntegerProperty(this, "index");
			
			return mpropIndex;
		}

		public void setIndex(int iIndex) {
			this.indexProperty().set(iIndex);
		}

		public void setValue(String strValue) {
			getInputValue().setText(strValue);
		}
		
		@Override
		public String toString() {
			// Returns the raw field text, so an empty field gives "".
			return getValue();
		}
	}
}
