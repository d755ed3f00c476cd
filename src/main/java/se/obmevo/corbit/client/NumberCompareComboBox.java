/*
 * A combo box of NumberCompare choices that shows a localized label for each one, both in the
 * dropdown and on the button.
 */
package se.obmevo.corbit.client;

import java.util.List;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

import se.obmevo.NumberCompare;
import se.obmevo.fx.BComboBox;
import se.obmevo.util.TextUtil;

public class NumberCompareComboBox extends BComboBox<NumberCompare> {

    public NumberCompareComboBox(List<NumberCompare> lstItem) {
        setCellFactory((Callback<ListView<NumberCompare>, ListCell<NumberCompare>>) view -> new ListCell<NumberCompare>() {
            @Override
            protected void updateItem(NumberCompare item,
                                      boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused, so an empty cell must clear both its text and graphic or it
                // would keep showing an earlier item.
                if (item != null && !empty) {
                    switch (item) {
                        case NONE:
                            setText(TextUtil.get("numberCompareDoNotCheck"));
                            break;
                        case EQUALS:
                            setText(TextUtil.get("numberCompareEquals"));
                            break;
                        case NOT_EQUALS:
                            setText(TextUtil.get("numberCompareNotEquals"));
                            break;
                        case LESS_THAN:
                            setText(TextUtil.get("numberCompareLessThan"));
                            break;
                        case MORE_THAN:
                            setText(TextUtil.get("numberCompareMoreThan"));
                            break;
                    }
                } else {
                    setText(null);
                    setGraphic(null);
                }
            }

        });
        // The factory ignores its view argument, so passing null is enough to build a matching
        // cell for the closed button.
        setButtonCell(getCellFactory().call(null));
        // Items are added in the order of the given list, and no default value is selected.
        getItems().addAll(lstItem);
    }
}
