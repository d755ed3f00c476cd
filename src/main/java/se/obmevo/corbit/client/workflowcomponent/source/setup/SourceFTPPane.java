/*
 * Edits an FTP-family source and tests its connection in the background whenever the connection
 * details change. dataModelChanged copies a SourceFTPModel into the connection pane and the
 * advanced pane, and updateToDataModel copies them back. Each of these ends in checkConnection,
 * which builds a connection string and starts an FTPConnectionTestThread only when that string
 * differs from the last one tested. Every started test gets a fresh ID, which getCurrentThreadID
 * reports back. Results arrive through setConnectionStatus, which updates the status label on the
 * FX thread.
 */
package se.obmevo.corbit.client.workflowcomponent.source.setup;

import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Pane;

import se.obmevo.ThreadIDHolder;
import se.obmevo.corbit.client.AFTPConnectionSetupPane;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.FTPConnectionTestThread;
import se.obmevo.corbit.client.IConnectionTestDelegate;
import se.obmevo.corbit.client.workflowcomponent.source.ClientSourceFTPModel;
import se.obmevo.corbit.common.AWorkflowSourceModel;
import se.obmevo.corbit.common.wcomponent.source.SourceFTPModel;
import se.obmevo.core.IComparableSetupModel;
import se.obmevo.core.ftp.FTPConnectionType;
import se.obmevo.core.ftp.SFTPAuthType;
import se.obmevo.fx.ConnectionStatus;

public class SourceFTPPane extends ASourceSetupPane implements ThreadIDHolder, IConnectionTestDelegate
{
	/**
	 * Raised by one for each new connection test, so any test started earlier holds a lower ID
	 * than the value getCurrentThreadID returns; volatile so reads from other threads see the
	 * latest value.
	 */
	private volatile int CONNECTION_THREAD_ID = 0;
	private static final String CONNECTION_THREAD_CLASS = "connectionThread";

	/* Fields */
	private SourceFTPConnectionSetupPane mpnlBasicConnection;
	/**
	 * Connection string of the last test started; null forces the next checkConnection to start a
	 * test.
	 */
	private String mstrLastConnection;


	/**
	 * Constructor. 
	 */
	public SourceFTPPane()
	{
		super();

		// FTP sources hide the automated-scan and safety-margin options of the scan setup.
		getScanSetupPane().showAutomatedProperty().set(false);
		getScanSetupPane().showSafetyMarginProperty().set(false);

		getPaneAdvancedContainer().setExpanded(false);

		/* Add the connection status label to the dialog bottom */
		dialogBottomProperty().set(getLabelConnectionStatus());
	}


	@Override
	public boolean checkCanSave()
	{
		// Besides the base checks, a connection type must be chosen and the server address must be
		// non-empty.
		if (super.checkCanSave() && getConnectionType() != null && !getPaneConnectionSetup().getServerAddress().isEmpty() &&
				getScanSetupPane().canSave())
		{
			return true;
		}
		return false;
	}


	private void checkConnection()
	{
		// Starts a test only when the details changed; for example, editing only the password
		// changes the string and triggers a new test. The ID is raised even when no editing model
		// exists and no thread starts.
		if (mstrLastConnection == null || !mstrLastConnection.equals(getConnectionString()))
		{
			mstrLastConnection = getConnectionString();
			CONNECTION_THREAD_ID++;
			if (getEditingDataModel() != null)
			{
				// The pane is passed twice, once as thread ID holder and once as status delegate,
				// with the class key that getCurrentThreadID answers to.
				FTPConnectionTestThread thread = new FTPConnectionTestThread(CONNECTION_THREAD_ID, this, this, (SourceFTPModel) getEditingDataModel(), CONNECTION_THREAD_CLASS);
				thread.start();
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
	protected SourceFTPAdvancedConnectionPane createAdvancedContent()
	{
		// The advanced pane gets the connection setup pane, and its change time feeds the same
		// invalidation listener as the other fields.
		SourceFTPAdvancedConnectionPane pnl = new SourceFTPAdvancedConnectionPane(getPaneConnectionSetup());
		pnl.latestChangeTimeProperty().addListener(getInvalidationListener());
		return pnl;
	}


	@Override
	public AWorkflowSourceModel createModel()
	{
		return new ClientSourceFTPModel();
	}


	@Override
	protected void dataModelChanged(AWorkflowSourceModel mod)
	{
		/* Fill the UI with data */
		if (mod != null)
		{
			/* Connection Setup */
			getPaneConnectionSetup().setConnectionType(((SourceFTPModel) mod).getFTPConnectionType());
			getPaneConnectionSetup().setSFTPAuthType(((SourceFTPModel) mod).getSFTPAuthType());
			getPaneConnectionSetup().setServerAddress(((SourceFTPModel) mod).getFTPServerAddress());
			getPaneConnectionSetup().setUserLogin(((SourceFTPModel) mod).getFTPUser());

			/* Credentials based on connection type. */
			if (getPaneConnectionSetup().getConnectionType() == FTPConnectionType.SFTP)
			{
				// For SFTP, the one stored password goes to the client or public-key field,
				// depending on the auth type set just above.
				switch (getPaneConnectionSetup().getSFTPAuthType())
				{
					case CLIENT:
						/* Client */
						getPaneConnectionSetup().setPasswordSFTPClient(((SourceFTPModel) mod).getFTPPassword());
						break;

					case PUBLIC_KEY:
						/* Public Key */
						getPaneConnectionSetup().setSFTPAuthPrivateKeyPath(((SourceFTPModel) mod).getSFTPAuthPublicKeyPrivateKeyPath());
						getPaneConnectionSetup().setPasswordSFTPAuthPublicKey(((SourceFTPModel) mod).getFTPPassword());
						break;

					default:
						break;
				}
				if (((SourceFTPModel) mod).getSFTPAuthPublicKeyPrivateKeyPath() != null )
				{
					boolean force = (!((SourceFTPModel) mod).getSFTPAuthPublicKeyPrivateKeyPath().isEmpty());
				}
			}
			else
			{
				// FTP types other than SFTP keep their password in the regular field.
				getPaneConnectionSetup().setPasswordRegular(((SourceFTPModel) mod).getFTPPassword());
			}

			/* Advanced settings */
			getPaneAdvancedContent().setScanSubfolders(((SourceFTPModel) mod).isScanSubfolders());
			getPaneAdvancedContent().setPort(((SourceFTPModel) mod).getFTPServerPort());
			getPaneAdvancedContent().setPassive(((SourceFTPModel) mod).isFTPPassive());
			getPaneAdvancedContent().setFolder(((SourceFTPModel) mod).getFTPServerPath());
			getPaneAdvancedContent().setTransferType(((SourceFTPModel) mod).getFTPTransferType());
			getPaneAdvancedContent().setEncoding(((SourceFTPModel) mod).getFTPEncoding());
			getPaneAdvancedContent().setFTPSConnectionStrategy(((SourceFTPModel) mod).getFTPSConnectionStrategy());

			/* Advanced scanning settings - Invertion to show positive properties in UI */
			getPaneAdvancedContent().setHandleInvisible(!((SourceFTPModel) mod).isFTPIgnoringInvisible());

			getPaneAdvancedContent().setHandleZeroSized(!((SourceFTPModel) mod).isIgnoringZeroSized());
		}

		// The base class runs after the FTP fields are filled.
		super.dataModelChanged(mod);

		/* Reset status label and check the connection */
		getLabelConnectionStatus().setText("");
		getLabelConnectionStatus().setGraphic(null);
		getLabelConnectionStatus().setTooltip(null);
		checkConnection();
	}


	@Override
	protected void fillContent(Pane pnlContent)
	{
		/* Everything has been set up. Populate the Pane. */
		pnlContent.getChildren().addAll(
				getNameAndDescription(), 
				getPaneConnectionSetup(), 
				getPaneScanningContainer(),
				getPaneAdvancedContainer());
	}


	public ObjectProperty<FTPConnectionType> ftpConnectionTypeProperty()
	{
		return getPaneConnectionSetup().ftpConnectionTypeProperty();
	}


	private String getConnectionString()
	{
		SourceFTPModel mod = (SourceFTPModel) getEditingDataModel();
		if (mod == null)
		{
			return null;
		}
		// Joins server, port, user, password, path and type with "-"; for example, host "srv",
		// port 21, user "u", password "p" and path "/in" give "srv-21-u-p-/in-" followed by the
		// type.
		return mod.getFTPServerAddress() + "-" +
				mod.getFTPServerPort() + "-" +
				mod.getFTPUser() + "-" +
				mod.getFTPPassword() + "-" +
				mod.getFTPServerPath() + "-" +
				mod.getFTPConnectionType();
	}


	public FTPConnectionType getConnectionType()
	{
		return ftpConnectionTypeProperty().get();
	}


	public int getCurrentThreadID(String strThreadClass)
	{
		if (CONNECTION_THREAD_CLASS.equals(strThreadClass))
		{
			return CONNECTION_THREAD_ID;
		}
		return 0;
	}


	@Override
	protected String getDefaultNameFromUI()
	{
		// Type value plus an arrow and the address; with an empty address only the type value is
		// used.
		return getPaneConnectionSetup().getConnectionType().getValue() + (getPaneConnectionSetup().getServerAddress().isEmpty() ? "" : " \u21e2 " + getPaneConnectionSetup().getServerAddress());
	}


	@Override
	protected SourceFTPAdvancedConnectionPane getPaneAdvancedContent()
	{
		// Safe to cast because createAdvancedContent always builds a
		// SourceFTPAdvancedConnectionPane.
		return (SourceFTPAdvancedConnectionPane) super.getPaneAdvancedContent();
	}


	private AFTPConnectionSetupPane getPaneConnectionSetup()
	{
		// Built once on first use; later calls return the same pane, with its listener and
		// transfer registration added only once.
		if (mpnlBasicConnection == null)
		{
			mpnlBasicConnection = new SourceFTPConnectionSetupPane();
			mpnlBasicConnection.latestChangeTimeProperty().addListener(getInvalidationListener());
			CorbitClientUtil.registerGeneralTransferComponent(mpnlBasicConnection, this, "source.ftp.connection", null);
		}
		return mpnlBasicConnection;
	}


	@Override
	public List<String> getSupportedClassIDs()
	{
		// This pane handles only the "system.source.FTP" class ID.
		return Arrays.asList("system.source.FTP");
	}


	@Override
	protected void sceneCreated()
	{
		super.sceneCreated();
	}


	@Override
	public void setConnectionStatus(final ConnectionStatus status, final String strStatus, final String strTooltip)
	{
		// Label updates are queued to the FX application thread, so this method can be called from
		// any thread; a null status leaves the label without a graphic.
		Platform.runLater(() -> {
			getLabelConnectionStatus().setText(strStatus);
			getLabelConnectionStatus().setGraphic(status == null ? null : status.createDefaultGraphic());
			getLabelConnectionStatus().setTooltip(new Tooltip(strTooltip));
		});
	}


	@Override
	public void setDataModel(AWorkflowSourceModel dataOriginal, AWorkflowSourceModel dataEditing)
	{
		// After the models are set, the queued block clears the last connection string, so a test
		// starts even if the details match the previous model.
		super.setDataModel((IComparableSetupModel) dataOriginal, (IComparableSetupModel) dataEditing);
		Platform.runLater(() -> {
			mstrLastConnection = null;
			checkConnection();
		});
	}


	@Override
	protected void updateToDataModel(AWorkflowSourceModel mod)
	{
		/* Connection Setup */
		((SourceFTPModel) mod).setFTPConnectionType(getConnectionType());
		((SourceFTPModel) mod).setSFTPAuthType(getPaneConnectionSetup().getSFTPAuthType());
		((SourceFTPModel) mod).setFTPServerAddress(getPaneConnectionSetup().getServerAddress());
		((SourceFTPModel) mod).setFTPUser(getPaneConnectionSetup().getUserLogin());

		/* Credentials based on connection type. */
		((SourceFTPModel) mod).setFTPPassword(getPaneConnectionSetup().getConnectionType() == FTPConnectionType.SFTP ? 
				(getPaneConnectionSetup().getSFTPAuthType() == SFTPAuthType.PUBLIC_KEY ? 
						getPaneConnectionSetup().getPasswordSFTPPublicKey() : getPaneConnectionSetup().getPasswordSFTPClient()) : getPaneConnectionSetup().getPasswordRegular());

		/* Authentication public key private key authentication */
		((SourceFTPModel) mod).setSFTPAuthPublicKeyPrivateKeyPath(getPaneConnectionSetup().getConnectionType() == FTPConnectionType.SFTP && getPaneConnectionSetup().getSFTPAuthType() == SFTPAuthType.PUBLIC_KEY ? getPaneConnectionSetup().getSFTPAuthPrivateKeyPath() : null);

		/* Advanced settings */
		((SourceFTPModel) mod).setScanSubfolders(getPaneAdvancedContent().isScanningSubfolders());
		((SourceFTPModel) mod).setFTPServerPort(getPaneAdvancedContent().getPort());
		((SourceFTPModel) mod).setFTPPassive(getPaneAdvancedContent().isPassive());
		((SourceFTPModel) mod).setFTPServerPath(getPaneAdvancedContent().getFolder());
		((SourceFTPModel) mod).setFTPTransferType(getPaneAdvancedContent().getTransferType());
		((SourceFTPModel) mod).setFTPEncoding(getPaneAdvancedContent().getEncoding());
		((SourceFTPModel) mod).setFTPSConnectionStrategy(getPaneAdvancedContent().getFTPSConnectionStrategy());

		/* Advanced scanning settings - Inverted properties in UI */
		((SourceFTPModel) mod).setFTPIgnoringInvisible(!getPaneAdvancedContent().isHandlingInvisible());
		((SourceFTPModel) mod).setIgnoreZeroSized(!getPaneAdvancedContent().isHandlingZeroSized());

		super.updateToDataModel(mod);

		/* Check connection */
		checkConnection();
	}
}
