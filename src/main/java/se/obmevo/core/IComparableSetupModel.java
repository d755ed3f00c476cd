package se.obmevo.core;

import java.util.Map;

/**
 * A setup model that a setup pane edits on a copy: values are compared key by key, the edited
 * ones are tracked and merged back into the original.
 */
public interface IComparableSetupModel<T> {
	/**
	 * 0 when the value under the key is the same in both models.
	 */
	public int compare(String strCompareUID, IComparableSetupModel<?> mod);

	/**
	 * A copy to edit, of the type the caller takes it as.
	 */
	public <X> X createEditableCopy();

	/**
	 * The values set since the last reset, by key.
	 */
	public Map<String, Object> getEditedValues();

	/**
	 * Takes over the values edited in the other model.
	 */
	public void mergeEdited(IComparableSetupModel<?> mod);

	public void resetEditedValues();
}
