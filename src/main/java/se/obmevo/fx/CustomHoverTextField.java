package se.obmevo.fx;

import javafx.animation.FadeTransition;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.util.Duration;

import org.controlsfx.control.textfield.CustomTextField;

/**
 * Text field with small buttons on its right (before a right node set by its user); buttons made for
 * hovering show only while the pointer is over the field. The tooltip shows the text.
 */
public class CustomHoverTextField extends CustomTextField {
	private HBox mpnlButton;
	private final HBox mpnlRight = new HBox(2);

	public CustomHoverTextField() {
		getStyleClass().add("custom-hover-text-field");
		mpnlRight.setAlignment(Pos.CENTER_RIGHT);
		mpnlRight.getChildren().add(getPaneButton());
		// a node set as right by a user of the field goes after the buttons
		rightProperty().addListener((o, oldV, newV) -> {
			if (newV != mpnlRight) {
				mpnlRight.getChildren().setAll(getPaneButton());
				if (newV != null)
					mpnlRight.getChildren().add(newV);
				setRight(mpnlRight);
			}
		});
		setRight(mpnlRight);
		textProperty().addListener((o, oldV, newV) -> textUpdate());
	}

	/** A label button with an icon of the style class; fHoverOnly: shown only while hovering. */
	protected Label createButton(String strStyleClass, EventHandler<MouseEvent> handler, boolean fHoverOnly) {
		Label lbl = new Label();
		lbl.getStyleClass().addAll("text-field-button", strStyleClass);
		lbl.setGraphic(LFXUtil.createCircleIconPane(16, strStyleClass));
		lbl.setCursor(Cursor.DEFAULT);
		lbl.setOnMouseClicked(handler);
		if (fHoverOnly) {
			lbl.setOpacity(0);
			hoverProperty().addListener((o, oldV, newV) -> addFader(lbl, newV ? 1d : 0d, true));
		}
		return lbl;
	}

	/** Fades the node to the opacity; fDisableHidden: the node takes no clicks while invisible. */
	protected FadeTransition addFader(Node node, double dOpacity, boolean fDisableHidden) {
		FadeTransition fade = new FadeTransition(Duration.millis(200), node);
		fade.setToValue(dOpacity);
		node.setMouseTransparent(dOpacity == 0d);
		if (fDisableHidden)
			node.setDisable(dOpacity == 0d);
		fade.play();
		return fade;
	}

	public HBox getPaneButton() {
		if (mpnlButton == null) {
			mpnlButton = new HBox(2);
			mpnlButton.setAlignment(Pos.CENTER_RIGHT);
		}
		return mpnlButton;
	}

	/** The text changed: the tooltip shows the whole text. */
	protected void textUpdate() {
		String str = getText();
		setTooltip(str == null || str.isEmpty() ? null : new Tooltip(str));
	}
}
