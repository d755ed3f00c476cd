package se.obmevo.www;

/**
 * A notification of type 2 (error).
 */
public class LHttpErrorNotification extends LHttpNotification {
	public LHttpErrorNotification(String strTitle, String strMessage) {
		super(2, strTitle, strMessage);
	}
}
