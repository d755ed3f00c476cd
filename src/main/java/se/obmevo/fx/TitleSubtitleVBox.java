/*
 * Stacks a title label over a subtitle label. Its text, graphic and visibility properties are the
 * labels' own, so binding one binds the label itself.
 */
package se.obmevo.fx;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * A title above a smaller subtitle; the subtitle may carry a graphic.
 */
public class TitleSubtitleVBox extends VBox {
	private final Label mlblTitle = new Label();
	private final Label mlblSubtitle = new Label();

	public TitleSubtitleVBox() {
		getStyleClass().add("title-subtitle");
		mlblTitle.getStyleClass().add("title");
		mlblSubtitle.getStyleClass().add("subtitle");
		// Because managed is bound to visible, a hidden subtitle takes no space. Setting managed
		// on the label from getLabelSubtitle would throw, since a bound property cannot be set.
		mlblSubtitle.managedProperty().bind(mlblSubtitle.visibleProperty());
		getChildren().addAll(mlblTitle, mlblSubtitle);
	}

	public Label getLabelSubtitle() {
		return mlblSubtitle;
	}

	/** Whether the subtitle shows (and takes room). */
	public BooleanProperty subtitleVisibleProperty() {
		return mlblSubtitle.visibleProperty();
	}

	public StringProperty subtitleProperty() {
		return mlblSubtitle.textProperty();
	}

	public ObjectProperty<Node> subtitleGraphicProperty() {
		return mlblSubtitle.graphicProperty();
	}

	public StringProperty titleProperty() {
		return mlblTitle.textProperty();
	}
}
