/*
 * Edits an FTP workflow action by copying connection, credential and advanced settings between an
 * ActionFTPModel and two panes: a connection setup pane and an ActionFTPAdvancedConnectionPane.
 * dataModelChanged fills the UI from a model and updateToDataModel writes it back. Both finish
 * with checkConnection, which starts an FTPConnectionTestThread only when the connection string
 * built from the editing model differs from the last one tested. Each attempt increments an id
 * that getCurrentThreadID reports for the connection-thread class. Test results come back through
 * setConnectionStatus, which applies them to the status label on the FX thread.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.scene.Node;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Pane;

import se.obmevo.ThreadIDHolder;
import se.obmevo.corbit.client.AFTPConnectionSetupPane;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.FTPConnectionTestThread;
import se.obmevo.corbit.client.IConnectionTestDelegate;
import se.obmevo.corbit.client.action.ActionDestinationSetupPane;
import se.obmevo.corbit.client.workflowcomponent.action.ClientActionFTPModel;
import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.wcomponent.action.ActionFTPModel;
import se.obmevo.core.IComparableSetupModel;
import se.obmevo.core.ftp.FTPConnectionType;
import se.obmevo.core.ftp.SFTPAuthType;
import se.obmevo.fx.ConnectionStatus;
import se.obmevo.util.TextUtil;

public class ActionFTPPane extends AActionSetupPane implements ThreadIDHolder, IConnectionTestDelegate
{
	/**
	 * Volatile so that a value incremented here is seen by other threads that call
	 * getCurrentThreadID.
	 */
	private volatile int																							CONNECTION_THREAD_ID	= 0;
	/**
	 * The only thread-class key getCurrentThreadID answers for; any other key gets 0.
	 */
	private static final String																			CONNECTION_THREAD_CLASS	= "connectionThread";

	private se.obmevo.corbit.client.workflowcomponent.action.setup.ActionFTPConnectionSetupPane	mpnlBasicConnection;
	/**
	 * Connection string last handed to a test; null makes the next checkConnection start one.
	 */
	private String																						mstrLastConnection;

	public ActionFTPPane()
	{
		// The source section starts expanded and the advanced section collapsed, and the
		// connection status label is placed in the dialog's bottom area.
		getPaneSource().setExpanded(true);
		getPaneAdvancedContainer().setExpanded(false);

		dialogBottomProperty().set(getLabelConnectionStatus());
	}

	@Override
	public boolean checkCanSave()
	{
		// Saving also needs a selected connection type and a non-empty server address.
		if (!super.checkCanSave())
		{
			return false;
		}

		if (getConnectionType() == null)
		{
			return false;
		}

		// Must have server address.
		if (getPaneConnectionSetup().getServerAddress().isEmpty())
		{
			return false;
		}

		return true;
	}

	private void checkConnection()
	{
		// The id is incremented even when there is no editing model and so no thread is started.
		if (mstrLastConnection == null || !mstrLastConnection.equals(getConnectionString()))
		{
			mstrLastConnection = getConnectionString();

			CONNECTION_THREAD_ID++;
			if (this.getEditingDataModel() != null)
			{
				// The pane acts as both the id holder and the status delegate, and the test uses
				// the editing model, not the UI fields.
				new FTPConnectionTestThread(CONNECTION_THREAD_ID, this, this, ((ActionFTPModel) this.getEditingDataModel()), CONNECTION_THREAD_CLASS).start();
			}
		}
	}

	@Override
	public void clearImpl()
	{
		super.clearImpl();

		getPaneConnectionSetup().clear();
	}

	@Override
	protected ActionDestinationSetupPane createActionDestinationPane()
	{
		ActionDestinationSetupPane pnl = new ActionDestinationSetupPane();
		// The destination pane for this action does not show the root folder choice.
		pnl.setShowRootFolder(false);

		return pnl;
	}

	@Override
	protected ActionFTPAdvancedConnectionPane createAdvancedContent()
	{
		ActionFTPAdvancedConnectionPane pnl = new ActionFTPAdvancedConnectionPane(getPaneConnectionSetup());
		// Edits in the advanced pane invalidate this whole pane.
		pnl.latestChangeTimeProperty().addListener(getInvalidationListener());

		return pnl;
	}

	@Override
	public AWorkflowActionModel createModel()
	{
		return new ClientActionFTPModel();
	}

	@Override
	protected void dataModelChanged(AWorkflowActionModel mod)
	{
		if (mod != null)
		{
			System.out.println("FTP Password: ***");
			// Fill data from model
			getPaneConnectionSetup().setConnectionType(((ActionFTPModel) mod).getFTPConnectionType());
			getPaneConnectionSetup().setSFTPAuthType(((ActionFTPModel) mod).getSFTPAuthType());

			getPaneConnectionSetup().setServerAddress(((ActionFTPModel) mod).getFTPServerAddress());
			getPaneConnectionSetup().setUserLogin(((ActionFTPModel) mod).getFTPUser());

			// Handle password.
			if (getPaneConnectionSetup().getConnectionType() == FTPConnectionType.SFTP)
			{
				switch (getPaneConnectionSetup().getSFTPAuthType())
				{
					case CLIENT:
					{
						getPaneConnectionSetup().setPasswordSFTPClient(((ActionFTPModel) mod).getFTPPassword());
						break;
					}
					case PUBLIC_KEY:
					{
						getPaneConnectionSetup().setSFTPAuthPrivateKeyPath(((ActionFTPModel) mod).getSFTPAuthPublicKeyPrivateKeyPath());
						getPaneConnectionSetup().setPasswordSFTPAuthPublicKey(((ActionFTPModel) mod).getFTPPassword());
						break;
					}
				}

				if (((ActionFTPModel) mod).getSFTPAuthPublicKeyPrivateKeyPath() != null)
				{
					if (!((ActionFTPModel) mod).getSFTPAuthPublicKeyPrivateKeyPath().isEmpty())
					{
					}
				}
			}
			else
			{
				getPaneConnectionSetup().setPasswordRegular(((ActionFTPModel) mod).getFTPPassword());
			}

			// Advanced
			getPaneAdvancedContent().setPort(((ActionFTPModel) mod).getFTPServerPort());
			getPaneAdvancedContent().setPassive(((ActionFTPModel) mod).isFTPPassive());
			getPaneAdvancedContent().setTransferType(((ActionFTPModel) mod).getFTPTransferType());
			getPaneAdvancedContent().setEncoding(((ActionFTPModel) mod).getFTPEncoding());
			getPaneAdvancedContent().setFTPSConnectionStrategy(((ActionFTPModel) mod).getFTPSConnectionStrategy());
			getPaneAdvancedContent().setIgnoreSurroundingSourceFolder(((ActionFTPModel) mod).isIgnoringSurroundingSourceFolder());
			// The model stores an "ignore" flag while the UI shows a positive "check" toggle, so
			// the value is inverted here and again when saving.
			getPaneAdvancedContent().setFileSizeCheck(!((ActionFTPModel) mod).isIgnoringFileSizeCheck());
			// A stored size of zero or less turns the part-upload toggle off.
			getPaneAdvancedContent().setFilePartUpload(((ActionFTPModel) mod).getPartUploadSize());
		}

		// The base class runs after the fields are filled; then the status label is cleared and a
		// new check may start.
		super.dataModelChanged(mod);

		getLabelConnectionStatus().setText("");
		getLabelConnectionStatus().setGraphic(null);
		getLabelConnectionStatus().setTooltip(null);

		// Check the connection
		checkConnection();
	}

	@Override
	protected void fillContent(Pane pnlContent)
	{
		pnlContent.getChildren().addAll(getNameAndDescription(), getPaneSource(), getPaneConnectionSetup(), getPaneDestination(), getPaneAdvancedContainer());
	}

	public ObjectProperty<FTPConnectionType> ftpConnectionTypeProperty()
	{
		return getPaneConnectionSetup().ftpConnectionTypeProperty();
	}

	private String getConnectionString()
	{
		ActionFTPModel mod = (ActionFTPModel) this.getEditingDataModel();
		if (mod == null)
		{
			return null;
		}

		// Joins address, port, user, password, path and type with "-"; for example host "h", port
		// 21, user "u", password "p", path "/in" gives "h-21-u-p-/in-" plus the type. Any change
		// to one of these triggers a new test.
		return mod.getFTPServerAddress() + "-" + mod.getFTPServerPort() + "-" + mod.getFTPUser() + "-" + mod.getFTPPassword() + "-" + mod.getFTPServerPath() + "-"
				+ mod.getFTPConnectionType();
	}

	public FTPConnectionType getConnectionType()
	{
		return ftpConnectionTypeProperty().get();
	}

	@Override
	public int getCurrentThreadID(String strThreadClass)
	{
		// Only the connection-test thread class is tracked.
		if (CONNECTION_THREAD_CLASS.equals(strThreadClass))
		{
			return CONNECTION_THREAD_ID;
		}

		return 0;
	}

	@Override
	protected String getDefaultNameFromUI()
	{
		// The server address is used as the default name, or a localized fallback text when it is
		// empty.
		return getPaneConnectionSetup().getServerAddress().isEmpty() ? TextUtil.get("ftp") : getPaneConnectionSetup().getServerAddress();
	}

	@Override
	protected ActionFTPAdvancedConnectionPane getPaneAdvancedContent()
	{
		// createAdvancedContent creates an ActionFTPAdvancedConnectionPane, which this cast relies
		// on.
		return (ActionFTPAdvancedConnectionPane) super.getPaneAdvancedContent();
	}

	private AFTPConnectionSetupPane getPaneConnectionSetup()
	{
		if (mpnlBasicConnection == null)
		{
			// Created once, hooked to this pane's invalidation listener, and registered under the
			// "source.ftp.connection" key.
			mpnlBasicConnection = new ActionFTPConnectionSetupPane();
			mpnlBasicConnection.latestChangeTimeProperty().addListener(getInvalidationListener());

			CorbitClientUtil.registerGeneralTransferComponent(mpnlBasicConnection, this, "source.ftp.connection", null);
		}

		return mpnlBasicConnection;
	}

	@Override
	public List<String> getSupportedClassIDs()
	{
		return Arrays.asList(new String[] { "system.action.ftp" });
	}

	@Override
	public void setConnectionStatus(ConnectionStatus status, String strStatus, String strTooltip)
	{
		// Test threads call this off the FX thread, so the label update is deferred with runLater;
		// a null status leaves no graphic.
		Platform.runLater(() -> {
			getLabelConnectionStatus().setText(strStatus);
			getLabelConnectionStatus().setGraphic(status == null ? null : status.createDefaultGraphic());
			getLabelConnectionStatus().setTooltip(new Tooltip(strTooltip));
		});
	}

	@Override
	public void setDataModel(AWorkflowActionModel dataOriginal, AWorkflowActionModel dataEditing)
	{
		// Casting to IComparableSetupModel selects the base class overload.
		super.setDataModel((IComparableSetupModel) dataOriginal, (IComparableSetupModel) dataEditing);

		// Clearing the last string inside runLater forces a fresh test even when the new model's
		// connection string equals the previous one.
		Platform.runLater(() -> {
			// Trigger check of the connection
			mstrLastConnection = null;
			checkConnection();
		});
	}

	@Override
	protected void updateToDataModel(AWorkflowActionModel mod)
	{
		// Fill model from UI
		((ActionFTPModel) mod).setFTPConnectionType(getConnectionType());
		((ActionFTPModel) mod).setSFTPAuthType(getPaneConnectionSetup().getSFTPAuthType());

		((ActionFTPModel) mod).setFTPServerAddress(getPaneConnectionSetup().getServerAddress());
		((ActionFTPModel) mod).setFTPUser(getPaneConnectionSetup().getUserLogin());
		
		String strPW;
		
		// The password field used follows the same rule as loading: SFTP with a public key uses
		// the key password, other SFTP uses the client password, and other types use the regular
		// password. The same conditions below store the private key path only for public-key SFTP,
		// and null otherwise.
		strPW = (getPaneConnectionSetup().getConnectionType() == FTPConnectionType.SFTP ? (getPaneConnectionSetup().getSFTPAuthType() == SFTPAuthType.PUBLIC_KEY ? getPaneConnectionSetup().getPasswordSFTPPublicKey() : getPaneConnectionSetup().getPasswordSFTPClient()) : getPaneConnectionSetup().getPasswordRegular());

		if ( strPW.equals("test-password"))
		{
			System.out.println("Sets password: ***");
		}
		
		((ActionFTPModel) mod).setFTPPassword(getPaneConnectionSetup().getConnectionType() == FTPConnectionType.SFTP ? (getPaneConnectionSetup().getSFTPAuthType() == SFTPAuthType.PUBLIC_KEY ? getPaneConnectionSetup()
																																							.getPasswordSFTPPublicKey() : getPaneConnectionSetup().getPasswordSFTPClient()) : getPaneConnectionSetup().getPasswordRegular());
		((ActionFTPModel) mod)
				.setSFTPAuthPublicKeyPrivateKeyPath(getPaneConnectionSetup().getConnectionType() == FTPConnectionType.SFTP && getPaneConnectionSetup().getSFTPAuthType() == SFTPAuthType.PUBLIC_KEY
						? getPaneConnectionSetup().getSFTPAuthPrivateKeyPath()
						: null);

		((ActionFTPModel) mod).setFTPServerPort(getPaneAdvancedContent().getPort());
		((ActionFTPModel) mod).setFTPPassive(getPaneAdvancedContent().isPassive());
		((ActionFTPModel) mod).setFTPTransferType(getPaneAdvancedContent().getTransferType());
		((ActionFTPModel) mod).setFTPEncoding(getPaneAdvancedContent().getEncoding());
		((ActionFTPModel) mod).setFTPSConnectionStrategy(getPaneAdvancedContent().getFTPSConnectionStrategy());
		((ActionFTPModel) mod).setIgnoreSurroundingSourceFolder(getPaneAdvancedContent().isIgnoreSurroundingSourceFolder());
		((ActionFTPModel) mod).setIgnoreFileSizeCheck(!getPaneAdvancedContent().isFileSizeCheck());
		((ActionFTPModel) mod).setPartUploadSize(getPaneAdvancedContent().getFilePartUpload());

		// The model is fully written before checkConnection, which reads the connection string
		// from it.
		super.updateToDataModel(mod);

		// Trigger check of the connection
		checkConnection();

	}
}
