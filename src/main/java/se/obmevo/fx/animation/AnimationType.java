package se.obmevo.fx.animation;

/**
 * How a notification appears and disappears.
 */
public enum AnimationType {
	FADE, SLIDE
}
