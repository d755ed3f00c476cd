package se.obmevo.corbit.common;

import java.util.List;

/**
 * The manager that runs the workflow sources; it keeps each source's detected items.
 */
public interface IWSourceUtil {
	/**
	 * Returns the detected items of the source with the given instance ID.
	 */
	public List<SourceDetectedItem> getSourceDetectedItems(String strSourceVIID);
}
