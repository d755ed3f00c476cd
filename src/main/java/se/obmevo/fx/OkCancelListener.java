package se.obmevo.fx;

/**
 * Told how a dialog or setup window was closed, with the object it produced (null on cancel).
 */
public interface OkCancelListener {
	public enum BUTTON {
		OK, CANCEL
	}

	public void ocResult(BUTTON btn, Object obj);
}
