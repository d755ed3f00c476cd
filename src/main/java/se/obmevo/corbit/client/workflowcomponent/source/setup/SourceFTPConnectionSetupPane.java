/*
 * FTP connection setup pane for sources that adds nothing to AFTPConnectionSetupPane.
 */
package se.obmevo.corbit.client.workflowcomponent.source.setup;

import se.obmevo.corbit.client.AFTPConnectionSetupPane;

public class SourceFTPConnectionSetupPane extends AFTPConnectionSetupPane
{
}
