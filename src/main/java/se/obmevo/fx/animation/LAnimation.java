package se.obmevo.fx.animation;

import javafx.animation.Animation;

/**
 * The pair of animations that show and hide a node.
 */
public interface LAnimation {
	public Animation createShowAnimation();

	public Animation createHideAnimation();
}
