/*
 * A combo box for choosing a PDF page box. It lists every PDFBox constant under a localized name
 * and starts with the trim box selected.
 */
package se.obmevo.corbit.client;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

import se.obmevo.fx.BComboBox;
import se.obmevo.pdf.PDFBox;
import se.obmevo.util.TextUtil;

public class PDFBoxComboBox extends BComboBox<PDFBox> {

    public PDFBoxComboBox() {
        setCellFactory((Callback<ListView<PDFBox>, ListCell<PDFBox>>) view -> new ListCell<PDFBox>() {
            @Override
            protected void updateItem(final PDFBox item,
                                      final boolean empty) {
                super.updateItem(item, empty);
                // Reused cells that become empty clear their text and graphic so a stale label is
                // not left behind.
                if (item != null && !empty) {
                    switch (item) {
                        case ART_BOX:
                            setText(TextUtil.get("pdfBoxArt"));
                            break;
                        case BLEED_BOX:
                            setText(TextUtil.get("pdfBoxBleed"));
                            break;
                        case CROP_BOX:
                            setText(TextUtil.get("pdfBoxCrop"));
                            break;
                        case MEDIA_BOX:
                            setText(TextUtil.get("pdfBoxMedia"));
                            break;
                        case TRIM_BOX:
                            setText(TextUtil.get("pdfBoxTrim"));
                            break;
                    }
                } else {
                    setText(null);
                    setGraphic(null);
                }
            }

        });
        // The button uses a cell from the same factory, so the selected value shows the same
        // localized label as the dropdown list.
        setButtonCell(getCellFactory().call(null));
        // The constants are listed in their declaration order, and TRIM_BOX is selected as the
        // starting value.
        getItems().addAll(PDFBox.values());
        setValue(PDFBox.TRIM_BOX);
    }
}
