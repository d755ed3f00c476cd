package se.obmevo.fx;

/**
 * A scene that can size its window to its content.
 */
public interface ResizableScene {
	public void setAutoSize(boolean fAuto);

	/** The content grew or shrank by the given height. */
	public void deltaHeight(double dDeltaHeight);
}
