package se.obmevo.fx;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;

/**
 * A row of a DynamicRowList (a node), told its position and stamping its latest change.
 */
public interface IRowItem {
	public IntegerProperty indexProperty();

	public int getIndex();

	public LongProperty latestChangeTimeProperty();
}
