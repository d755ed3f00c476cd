/*
 * Concrete subclass with no members that lets the abstract FTP connection setup pane be created.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import se.obmevo.corbit.client.AFTPConnectionSetupPane;

public class ActionFTPConnectionSetupPane extends AFTPConnectionSetupPane
{
}
