package se.obmevo.fx.animation;

import javafx.animation.Animation;
import javafx.animation.ParallelTransition;

/**
 * Plays a set of animations together to show or hide; a new run stops the one before.
 */
public class AnimationProvider {
	private final LAnimation[] mrganim;
	private Animation mrunning;

	public AnimationProvider(LAnimation[] rganim) {
		mrganim = rganim;
	}

	public Animation show() {
		return play(true);
	}

	public Animation hide() {
		return play(false);
	}

	private Animation play(boolean fShow) {
		if (mrunning != null)
			mrunning.stop();
		ParallelTransition all = new ParallelTransition();
		for (LAnimation anim : mrganim)
			all.getChildren().add(fShow ? anim.createShowAnimation() : anim.createHideAnimation());
		mrunning = all;
		all.play();
		return all;
	}
}
