package se.obmevo.fx;

import javafx.animation.Transition;
import javafx.scene.control.Label;

/**
 * Label that plays a transition each time its text changes.
 */
public class TransitionLabel extends Label {
	private Transition mtransition;

	public TransitionLabel(String strText) {
		super(strText);
		textProperty().addListener((o, oldV, newV) -> {
			if (mtransition != null && oldV != null && !oldV.isEmpty() && !oldV.equals(newV))
				mtransition.playFromStart();
		});
	}

	public void setTextChangeTransition(Transition transition) {
		mtransition = transition;
	}
}
