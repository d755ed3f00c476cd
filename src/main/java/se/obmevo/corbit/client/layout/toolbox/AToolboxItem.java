/*
 * Base row for the layout toolbox: a stretched name label that can be dragged out to create a
 * layout component. When a drag starts, the subclass's createLayoutComponentModel supplies the
 * model, which is placed on the dragboard under ALayoutComponent's data format for a move
 * transfer. The drag image is a snapshot of the item's current name drawn in a bordered box.
 * Subclasses set the shown name through textProperty and decide, by returning null, whether a drag
 * can start.
 */
package se.obmevo.corbit.client.layout.toolbox;

import javafx.beans.property.StringProperty;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

import se.obmevo.core.layout.ILayoutComponentModel;
import se.obmevo.fx.layout.component.ALayoutComponent;

public abstract class AToolboxItem extends HBox {

    private Label mlblName;

    public AToolboxItem() {
        setCursor(Cursor.HAND);
        getStyleClass().add("layout-toolbox-item");
        getChildren().add(getLabelName());

        // A drag starts only when the subclass returns a model, so returning null makes the item
        // inert. The event is consumed in both cases, so it does not reach parent nodes.
        setOnDragDetected(evt -> {
            ILayoutComponentModel mod = createLayoutComponentModel();
            if (mod != null) {
                Dragboard db = startDragAndDrop(TransferMode.MOVE);
                Image img = db.getDragView();
                ImageView view = new ImageView(img);

                StackPane pnl = new StackPane();
                Text text = new Text(textProperty().get());
                pnl.getChildren().addAll(text);

                // bordered snapshot of the item text used as the drag image
                StackPane pnl2 = new StackPane();
                pnl2.getChildren().add(pnl);
                // These margins leave 13 pixels above and below the text and 8 at each side inside
                // the border. The drag image is therefore 26 taller and 16 wider than the text
                // alone, plus the border.
                StackPane.setMargin(pnl, new Insets(13, 8, 13, 8));
                pnl2.setBorder(new Border(new BorderStroke(Color.BLACK, BorderStrokeStyle.SOLID, CornerRadii.EMPTY,
                        BorderWidths.DEFAULT)));

                SnapshotParameters param = new SnapshotParameters();
                // The snapshot background is black at 10% opacity, which gives the drag image a
                // faint grey tint. Passing null as the image lets snapshot allocate one sized to
                // the bordered box.
                param.setFill(new Color(0, 0, 0, 0.1));
                WritableImage snapshot = pnl2.snapshot(param, null);
                db.setDragView(snapshot);

                ClipboardContent content = new ClipboardContent();
                // The model is stored under ALayoutComponent's data format key, which a drop
                // handler must use to read it back.
                content.put(ALayoutComponent.DATAFORMAT_LAYOUT_COMPONENT, createLayoutComponentModel());
                db.setContent(content);
            }
            evt.consume();
        });
    }

    protected abstract ILayoutComponentModel createLayoutComponentModel();

    /**
     * An unbounded max width together with an ALWAYS horizontal grow lets the label fill the whole
     * row, so the name spans the item's width.
     */
    protected Label getLabelName() {
        if (mlblName == null) {
            mlblName = new Label();
            mlblName.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(mlblName, Priority.ALWAYS);
        }
        return mlblName;
    }

    /**
     * Exposes the label's text so subclasses can set the item's name. The drag image reads this
     * value at the moment a drag starts.
     */
    protected StringProperty textProperty() {
        return getLabelName().textProperty();
    }
}
