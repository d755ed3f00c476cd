package se.obmevo.core.layout;

import java.util.ArrayList;
import java.util.List;

/**
 * Access to the program's layout delegate and walks of the layout tree.
 */
public class LayoutUtil {
	private static ILayoutUtilDelegate mdelegate;

	public static ILayoutUtilDelegate getLayoutUtilDelegate() {
		return mdelegate;
	}

	public static void setLayoutUtilDelegate(ILayoutUtilDelegate delegate) {
		mdelegate = delegate;
	}

	/** The models from the top container down to the model itself. */
	public static List<ILayoutComponentModel> getHierarchyFromRoot(ILayoutComponentModel mod) {
		List<ILayoutComponentModel> lst = new ArrayList<>();
		for (ILayoutComponentModel modT = mod; modT != null; modT = modT.getLayoutParent())
			lst.add(0, modT);
		return lst;
	}
}
