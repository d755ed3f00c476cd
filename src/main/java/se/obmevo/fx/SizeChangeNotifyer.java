package se.obmevo.fx;

import javafx.beans.property.ReadOnlyLongProperty;

/**
 * Content that stamps the time of its latest change of preferred size.
 */
public interface SizeChangeNotifyer {
	public ReadOnlyLongProperty sizeChangedTimeProperty();
}
