/*
 * Key field for a bucket row: a MacroTextField offering the given macros, optionally starting with
 * the given text.
 */
package se.obmevo.corbit.client;

import javafx.collections.ObservableList;

import se.obmevo.fx.control.MacroTextField;
import se.obmevo.macro.IMacro;

public class BucketRowKeyTextField extends MacroTextField {
	public BucketRowKeyTextField(ObservableList<IMacro> lstAvailableMacro) {
		super(lstAvailableMacro);
	}
	
	public BucketRowKeyTextField(ObservableList<IMacro> lstAvailableMacro, String strText) {
		super(lstAvailableMacro);
		setText(strText);
	}
}
