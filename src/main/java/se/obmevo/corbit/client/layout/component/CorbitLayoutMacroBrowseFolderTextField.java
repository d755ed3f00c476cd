/*
 * Layout text field that uses a macro browse field set to choose folders rather than files. It has
 * its own type ID and opens the matching setup pane.
 */
package se.obmevo.corbit.client.layout.component;

import org.controlsfx.control.textfield.CustomTextField;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.layout.model.CorbitLayoutMacroBrowseFolderTextFieldModel;
import se.obmevo.corbit.client.layout.setup.ALayoutComponentSetupPane;
import se.obmevo.corbit.client.layout.setup.LayoutComponentMacroBrowseFolderTextFieldSetupPane;
import se.obmevo.core.layout.LayoutTextFieldModel;
import se.obmevo.fx.control.MacroBrowseTextField;
import se.obmevo.fx.layout.component.LayoutTextField;

public class CorbitLayoutMacroBrowseFolderTextField extends LayoutTextField
{
	public CorbitLayoutMacroBrowseFolderTextField(CorbitLayoutMacroBrowseFolderTextFieldModel mod)
	{
		super(mod);
	}

	@Override
	protected CustomTextField createTextField()
	{
		// The field is given the full macro list from CorbitClientUtil.
		MacroBrowseTextField tf = new MacroBrowseTextField(CorbitClientUtil.getMacroListFull());
		// Passing false switches the browse action from choosing files to choosing folders.
		tf.setFileSelector(false);
		return tf;
	}

	@Override
	public String getLayoutTypeID()
	{
		// Fixed identifier for this component type.
		return "macro-browse-folder-textfield";
	}

	@Override
	public ALayoutComponentSetupPane<LayoutTextFieldModel> getSetupPane()
	{
		// Each call returns a new setup pane bound to this component.
		return new LayoutComponentMacroBrowseFolderTextFieldSetupPane(this);
	}
}
