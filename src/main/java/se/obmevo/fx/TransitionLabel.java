package se.obmevo.fx;

import javafx.animation.Animation;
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
			// A running transition is not restarted: it would start from the values it had reached and end there.
			if (mtransition != null && mtransition.getStatus() != Animation.Status.RUNNING && oldV != null && !oldV.isEmpty() && !oldV.equals(newV))
				mtransition.playFromStart();
		});
	}

	public void setTextChangeTransition(Transition transition) {
		mtransition = transition;
	}
}
