package se.obmevo.corbit.client;

import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.TextField;

import se.obmevo.fx.SearchTextField;
import se.obmevo.util.TextUtil;

/**
 * A menu item holding a filter text field
 */
public class SearchMenuItem extends CustomMenuItem {

    private SearchTextField mtfFilter;

    public SearchMenuItem() {
        // No content yet, and hideOnClick is false, so clicking into the field keeps the menu
        // open.
        super(null, false);
        setContent(getTextFieldFilter());
    }

    /**
     * To return the {@link SearchTextField} instance shown in this menu item
     */
    public TextField getTextFieldFilter() {
        // Created once and returned on every call.
        if (mtfFilter == null) {
            mtfFilter = new SearchTextField();
            mtfFilter.setPromptText( TextUtil.get( "filter" ));
        }
        return mtfFilter;
    }
}
