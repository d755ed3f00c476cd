/*
 * Builds the setup pane for an IPTC action, with a text-encoding field that accepts macros and a
 * titled, expandable list of IPTC insert edits. dataModelChanged loads the encoding and fills the
 * list with editable copies of the model's edits. updateToDataModel writes the encoding back and
 * stores new copies of the listed edits under "editList". Edits to the field or the list mark the
 * action as changed through the inherited invalidation listener.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.iptc.EditIPTCListPane;
import se.obmevo.corbit.client.workflowcomponent.action.ClientActionIPTCModel;
import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.IPTCInsertModel;
import se.obmevo.corbit.common.wcomponent.action.ActionIPTCModel;
import se.obmevo.fx.control.MacroTextField;
import se.obmevo.util.TextUtil;

public class ActionIPTCPane extends AActionSetupPane
{
	private MacroTextField mtfEncoding;
	private TitledPane mpnlEditContainer;
	private EditIPTCListPane mlstEdit;

	public ActionIPTCPane()
	{
		super();
		// The edit list starts expanded so the edits show without an extra click.
		getPaneEditContainer().setExpanded(true);
	}

	@Override
	public AWorkflowActionModel createModel() { return new ClientActionIPTCModel(); }

	@Override
	protected void dataModelChanged(AWorkflowActionModel mod)
	{
		// A null model leaves the field holding "UTF-8".
		getTextFieldEncoding().setText((mod == null) ? "UTF-8" : ((ActionIPTCModel)mod).getEncoding());
		// The list is emptied first so edits from a previously loaded model don't stay mixed in.
		getListEdit().clear();
		if(mod != null) {
			for(IPTCInsertModel edit : ((ActionIPTCModel)mod).getEdits()) {
				// Each entry is the result of createEditableCopy, not the model's own edit object.
				getListEdit().getItems().add((IPTCInsertModel)edit.createEditableCopy());
			}
		}

		super.dataModelChanged(mod);
	}

	@Override
	protected void fillContent(Pane pnlContent)
	{
		pnlContent.getChildren().addAll(
			getNameAndDescription(),
			getPaneSource(),
			getTextFieldEncoding(),
			getPaneEditContainer());
	}

	@Override
	protected String getDefaultNameFromUI()
	{
		return TextUtil.get("IPTC");
	}

	private EditIPTCListPane getListEdit()
	{
		if (mlstEdit == null)
		{
			mlstEdit = new EditIPTCListPane();
			mlstEdit.latestChangeTimeProperty().addListener(getInvalidationListener());
		}

		return mlstEdit;
	}

	protected TitledPane getPaneEditContainer()
	{
		if (mpnlEditContainer == null)
		{
			mpnlEditContainer = CorbitClientUtil.createTitledPane();
			mpnlEditContainer.setContent(getListEdit());
			// Example: with three edits the title reads the "editingOptions" text followed by " -
			// #3"; it is recomputed whenever the list's item count changes.
			mpnlEditContainer.textProperty().bind(Bindings.createStringBinding(() -> {
				return TextUtil.get("editingOptions") + " - #" + getListEdit().getItems().size();
			}, getListEdit().getPaneList().itemCountProperty()));
			// The list's controller node sits in the titled pane's header.
			mpnlEditContainer.setGraphic(getListEdit().getControllerNode());
			mpnlEditContainer.setMaxWidth(Double.MAX_VALUE);
			GridPane.setHgrow(mpnlEditContainer, Priority.ALWAYS);
		}

		return mpnlEditContainer;
	}

	@Override
	public List<String> getSupportedClassIDs() { return Arrays.asList("system.action.iptc"); }

	private MacroTextField getTextFieldEncoding()
	{
		if (mtfEncoding == null)
		{
			mtfEncoding = new MacroTextField(CorbitClientUtil.getMacroListFull());
			mtfEncoding.setPrefColumnCount(25);
			mtfEncoding.setPromptText(TextUtil.get("textEncoding"));
			mtfEncoding.textProperty().addListener(getInvalidationListener());
		}

		return mtfEncoding;
	}

	@Override
	protected void updateToDataModel(AWorkflowActionModel mod)
	{
		((ActionIPTCModel)mod).setEncoding(getTextFieldEncoding().getText());

		// A new list is built on every export, so an empty edit list stores an empty list.
		List<IPTCInsertModel> lst = new ArrayList<IPTCInsertModel>();
		for(IPTCInsertModel edit : getListEdit().getItems()) {
			lst.add((IPTCInsertModel)edit.createEditableCopy());
		}
		((ActionIPTCModel)mod).setList("editList", lst);

		super.updateToDataModel(mod);
	}
}
