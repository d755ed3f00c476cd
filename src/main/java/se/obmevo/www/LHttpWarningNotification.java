package se.obmevo.www;

/**
 * A notification of type 1 (warning).
 */
public class LHttpWarningNotification extends LHttpNotification {
	public LHttpWarningNotification(String strTitle, String strMessage) {
		super(1, strTitle, strMessage);
	}
}
