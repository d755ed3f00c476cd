/*
 * The three auto-activate actions a combo box entry can carry: IGNORE, SET and SET_AND_START.
 */
package se.obmevo.corbit.client.workflow;

public enum AutoActivateAction {
	
	IGNORE,
	SET,
	SET_AND_START;
}
