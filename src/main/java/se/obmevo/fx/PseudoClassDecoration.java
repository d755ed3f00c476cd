package se.obmevo.fx;

import javafx.css.PseudoClass;
import javafx.scene.Node;

import org.controlsfx.control.decoration.Decoration;

/**
 * A decoration that sets a CSS pseudo class on the decorated node instead of adding a graphic.
 */
public class PseudoClassDecoration extends Decoration {
	private final PseudoClass mpseudoClass;

	public PseudoClassDecoration(PseudoClass pseudoClass) {
		mpseudoClass = pseudoClass;
	}

	@Override
	public Node applyDecoration(Node node) {
		node.pseudoClassStateChanged(mpseudoClass, true);
		return null;
	}

	@Override
	public void removeDecoration(Node node) {
		node.pseudoClassStateChanged(mpseudoClass, false);
	}
}
