/*
 * A NavigatorButton subclass that adds nothing and passes the item on.
 */
package se.obmevo.corbit.client;

import se.obmevo.fx.NavigatorButton;
import se.obmevo.fx.NavigatorItem;

public class CorbitNavigatorButton extends NavigatorButton {
	
	public CorbitNavigatorButton (NavigatorItem item) {
		
		super(item);
	}
}
