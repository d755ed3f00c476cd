/*
 * FTP connection layout component for sources. It plugs the source-specific basic and advanced FTP
 * panes into ACorbitLayoutFTPConnection and supplies the source setup pane and type ID.
 */
package se.obmevo.corbit.client.layout.component;

import se.obmevo.corbit.client.AFTPConnectionAdvancedPane;
import se.obmevo.corbit.client.AFTPConnectionSetupPane;
import se.obmevo.corbit.client.layout.model.CorbitLayoutFTPSourceConnectionModel;
import se.obmevo.corbit.client.layout.setup.ALayoutComponentSetupPane;
import se.obmevo.corbit.client.layout.setup.LayoutComponentFTPSourceConnectionSetupPane;
import se.obmevo.corbit.client.workflowcomponent.source.setup.SourceFTPAdvancedConnectionPane;
import se.obmevo.corbit.client.workflowcomponent.source.setup.SourceFTPConnectionSetupPane;

public class CorbitLayoutFTPSourceConnection extends ACorbitLayoutFTPConnection<CorbitLayoutFTPSourceConnectionModel>
{
	public CorbitLayoutFTPSourceConnection(CorbitLayoutFTPSourceConnectionModel mod)
	{
		super(mod);
	}

	@Override protected AFTPConnectionAdvancedPane createAdvancedContent()
	{
		// The advanced pane is built around the basic pane, and getPaneBasicSetup creates the
		// basic pane here if it does not exist yet.
		return new SourceFTPAdvancedConnectionPane(getPaneBasicSetup());
	}

	@Override protected AFTPConnectionSetupPane createBasicContent()
	{
		return new SourceFTPConnectionSetupPane();
	}

	@Override public String getLayoutTypeID()
	{
		// Fixed identifier for this component type.
		return "ftp-connection-source";
	}

	@Override public ALayoutComponentSetupPane<CorbitLayoutFTPSourceConnectionModel> getSetupPane()
	{
		// Each call returns a new setup pane bound to this component.
		return new LayoutComponentFTPSourceConnectionSetupPane(this);
	}
}
