package se.obmevo.corbit.client;

import javafx.collections.ObservableList;

import se.obmevo.fx.control.MacroTextField;
import se.obmevo.macro.IMacro;

/**
 * Value field of a bucket row: a MacroTextField that offers the given macros.
 */
public class BucketRowValueTextField extends MacroTextField {
	public BucketRowValueTextField(ObservableList<IMacro> lstAvailableMacro) {
		super(lstAvailableMacro);
	}
}
