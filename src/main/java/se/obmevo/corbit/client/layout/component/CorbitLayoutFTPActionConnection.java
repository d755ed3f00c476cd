/*
 * FTP connection layout component for actions. It plugs the action-specific basic and advanced FTP
 * panes into ACorbitLayoutFTPConnection and supplies the action setup pane and type ID.
 */
package se.obmevo.corbit.client.layout.component;

import se.obmevo.corbit.client.AFTPConnectionAdvancedPane;
import se.obmevo.corbit.client.AFTPConnectionSetupPane;
import se.obmevo.corbit.client.layout.model.CorbitLayoutFTPActionConnectionModel;
import se.obmevo.corbit.client.layout.setup.ALayoutComponentSetupPane;
import se.obmevo.corbit.client.layout.setup.LayoutComponentFTPActionConnectionSetupPane;
import se.obmevo.corbit.client.workflowcomponent.action.setup.ActionFTPAdvancedConnectionPane;
import se.obmevo.corbit.client.workflowcomponent.action.setup.ActionFTPConnectionSetupPane;

public class CorbitLayoutFTPActionConnection extends ACorbitLayoutFTPConnection<CorbitLayoutFTPActionConnectionModel>
{
	public CorbitLayoutFTPActionConnection(CorbitLayoutFTPActionConnectionModel mod)
	{
		super(mod);
	}

	@Override protected AFTPConnectionAdvancedPane createAdvancedContent()
	{
		// The advanced pane is built around the basic pane, and getPaneBasicSetup creates the
		// basic pane here if it does not exist yet.
		return new ActionFTPAdvancedConnectionPane(getPaneBasicSetup());
	}

	@Override protected AFTPConnectionSetupPane createBasicContent()
	{
		return new ActionFTPConnectionSetupPane();
	}

	@Override public String getLayoutTypeID()
	{
		// Fixed identifier for this component type.
		return "ftp-connection-action";
	}

	@Override public ALayoutComponentSetupPane<CorbitLayoutFTPActionConnectionModel> getSetupPane()
	{
		// Each call returns a new setup pane bound to this component.
		return new LayoutComponentFTPActionConnectionSetupPane(this);
	}
}
