/*
 * Builds paired 300 ms slide-and-fade transitions for a region. They move it between one own
 * height above its place and its place.
 */
package se.obmevo.fx.animation;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.ParallelTransition;
import javafx.animation.TranslateTransition;
import javafx.scene.Node;
import javafx.scene.layout.Region;
import javafx.util.Duration;

/**
 * Slides a node down from above the top of its container into view, and back up.
 */
public class SlideDownAnimation implements LAnimation {
	private static final Duration DURATION = Duration.millis(300);
	private final Region mnode;
	private final Node mcontainer;

	public SlideDownAnimation(Region node, Node container) {
		mnode = node;
		mcontainer = container;
	}

	private double height() {
		// Uses the actual height once laid out, and before that the preferred height for the
		// container's width, or for width -1 without a container. The floor of 1 keeps a zero
		// height from leaving the slide without movement.
		double d = mnode.getHeight() > 0 ? mnode.getHeight() : mnode.prefHeight(mcontainer == null ? -1 : mcontainer.getLayoutBounds().getWidth());
		return Math.max(d, 1);
	}

	@Override
	public Animation createShowAnimation() {
		TranslateTransition slide = new TranslateTransition(DURATION, mnode);
		// The height is measured each time an animation is created: a bar 40 high slides from
		// translate -40 to 0 while fading in.
		slide.setFromY(-height());
		slide.setToY(0);
		FadeTransition fade = new FadeTransition(DURATION, mnode);
		fade.setToValue(1);
		return new ParallelTransition(slide, fade);
	}

	@Override
	public Animation createHideAnimation() {
		// No start value is set, so the slide up begins wherever the node is, for example halfway
		// through an interrupted show.
		TranslateTransition slide = new TranslateTransition(DURATION, mnode);
		slide.setToY(-height());
		FadeTransition fade = new FadeTransition(DURATION, mnode);
		fade.setToValue(0);
		return new ParallelTransition(slide, fade);
	}
}
