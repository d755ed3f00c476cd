/*
 * Pairs a display title with an AutoActivateAction so the combo box can show text while callers
 * read the action. Both values are set once in the constructor and have no setters.
 */
package se.obmevo.corbit.client.workflow;

public class AutoActivateActionData {
	private AutoActivateAction maction;
	private String mstrTitle;

	public AutoActivateActionData(String strTitle, AutoActivateAction action) {
		mstrTitle = strTitle;
		maction = action;
	}
	
	public AutoActivateAction getAction() {
		return maction;
	}

	public String getTitle() {
		return mstrTitle;
	}
}
