/*
 * Drop-down for choosing what happens after an error, limited to the three ErrorMode values STOP,
 * SUSPEND and CONTINUE, each shown with a localized label and SUSPEND chosen at start.
 */
package se.obmevo.corbit.client;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;

import se.obmevo.corbit.common.ErrorMode;
import se.obmevo.fx.BComboBox;
import se.obmevo.util.TextUtil;

public class PostErrorComboBox extends BComboBox<ErrorMode> {

    public PostErrorComboBox() {
        setCellFactory(view -> new ListCell<ErrorMode>() {
            @Override
            protected void updateItem(ErrorMode item, boolean empty) {
                super.updateItem(item, empty);

                // Clearing text and graphic keeps reused cells from showing a stale label.
                if (item != null && !empty) {
                    switch (item) {
                        case CONTINUE:
                            setText(TextUtil.get("postErrorContinue"));
                            break;
                        case STOP:
                            setText(TextUtil.get("postErrorStop"));
                            break;
                        case SUSPEND:
                            setText(TextUtil.get("postErrorHold"));
                            break;
                    }
                } else {
                    //Empty cell: remove the graphic
                    setText(null);
                    setGraphic(null);
                }
            }
        });
        // The button cell comes from the same factory, so the selected value is shown with the
        // same label as in the list.
        setButtonCell(getCellFactory().call(null));
        
        getItems().add(ErrorMode.STOP);
        getItems().add(ErrorMode.SUSPEND);
        getItems().add(ErrorMode.CONTINUE);
        
        // SUSPEND is shown with the "postErrorHold" text.
        setValue(ErrorMode.SUSPEND);
    }
}
