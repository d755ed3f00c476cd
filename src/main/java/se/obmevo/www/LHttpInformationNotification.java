package se.obmevo.www;

/**
 * A notification of type 3 (information).
 */
public class LHttpInformationNotification extends LHttpNotification {
	public LHttpInformationNotification(String strTitle, String strMessage) {
		super(3, strTitle, strMessage);
	}
}
