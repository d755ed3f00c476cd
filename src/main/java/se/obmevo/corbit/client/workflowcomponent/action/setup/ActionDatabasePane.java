/*
 * Edits a database workflow action: a grid stacks name and description, a collapsible
 * server-connection section and a call section, and these sub-panes import from and export to the
 * ActionDatabaseModel. Whenever the model is set, reloaded or written back, checkConnection builds
 * a key from the connection settings. If the key changed, it bumps a counter and starts a
 * DatabaseConnectionTestThread with this pane as both ID holder and status delegate. Results
 * arrive through setConnectionStatus and show in the connection label, which is placed at the
 * dialog bottom.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;

import se.obmevo.ThreadIDHolder;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.DatabaseCallSetupPane;
import se.obmevo.corbit.client.DatabaseConnectionSetupPane;
import se.obmevo.corbit.client.DatabaseConnectionTestThread;
import se.obmevo.corbit.client.IDatabaseConnectionTestDelegate;
import se.obmevo.corbit.client.workflowcomponent.action.ClientActionDatabaseModel;
import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.wcomponent.action.ActionDatabaseModel;
import se.obmevo.core.IComparableSetupModel;
import se.obmevo.fx.ConnectionStatus;
import se.obmevo.util.TextUtil;

public class ActionDatabasePane extends AActionSetupPane implements ThreadIDHolder, IDatabaseConnectionTestDelegate
{
	
	public ActionDatabasePane()
	{
		super();
		
		// The connection section starts collapsed, but its title still shows the server address
		// and destination through the binding built in getPaneConnectionContainer.
		getPaneConnectionContainer().setExpanded(false);

		dialogBottomProperty().set(getLabelConnectionStatus()); //We use the connection label as the database test status for this case.
	}
	
	/**
	 * Starts a test only when the connection key changed, so edits in the call section never
	 * retest. With no editing model the key is "" and no thread starts, so later calls that still
	 * have no model match "" and do nothing.
	 */
	private void checkConnection()
	{
		if (mstrLastConnection == null || !mstrLastConnection.equals(getConnectionString()))
		{
			mstrLastConnection = getConnectionString();
			// Each new test gets a higher ID than every earlier one, and getCurrentThreadID
			// reports this latest value.
			CONNECTION_THREAD_ID++;
			if (this.getEditingDataModel()!=null)
			{
				new DatabaseConnectionTestThread(CONNECTION_THREAD_ID, this, this, (ActionDatabaseModel) this.getEditingDataModel(), CONNECTION_THREAD_CLASS).start();
			}
		}
	}


	@Override
	public void clearImpl()
	{
		super.clearImpl();
		
		getPaneConnectionContent().clear();
		getPaneCall().clear();
	}
	
	@Override
	protected Pane createContentPane()
	{
		final GridPane pnl = new GridPane();
		pnl.getStyleClass().add("grid-content");
		return pnl;
	}

	@Override
	public AWorkflowActionModel createModel()
	{
		return new ClientActionDatabaseModel();
	}

	@Override
	protected void dataModelChanged(AWorkflowActionModel mod)
	{
		getPaneConnectionContent().importData((ActionDatabaseModel) mod);
		getPaneCall().importData((ActionDatabaseModel) mod);

		super.dataModelChanged(mod); //After setting data in UI!
		
		// Clears the status of the previous model before a new test can report.
		getLabelConnectionStatus().setText("");
		getLabelConnectionStatus().setGraphic(null);
		getLabelConnectionStatus().setTooltip(null);
		
		checkConnection();
	}

	@Override
	protected void fillContent(Pane pnlContent)
	{
		int iRow = 0;
	
		((GridPane) pnlContent).add(getNameAndDescription(), 0, iRow++, 1, 1);
		((GridPane) pnlContent).add(getPaneConnectionContainer(), 0, iRow++, 1, 1);
		((GridPane) pnlContent).add(getPaneCall(), 0, iRow++, 1, 1);
	}
	
	/**
	 * Joins ten connection settings, the password included, with "-" in a fixed order, so a change
	 * to any of them changes the key. For example, address db1 and port 1433 start the key as
	 * "db1-1433-". Null values appear as "null" through string concatenation.
	 */
	private String getConnectionString()
	{
		ActionDatabaseModel mod = (ActionDatabaseModel) getEditingDataModel();
		if (mod == null)
		{
			return "";
		}
		return	mod.getDatabaseServerAddress() + "-" +
				mod.getDatabaseServerPort() + "-" +
				mod.getDatabaseDestinationType() + "-" +
				mod.getDatabaseUser() + "-" +
				mod.getDatabaseSID() + "-" +
				mod.getDatabaseInstance() + "-" +
				mod.getDatabasePassword() + "-" +
				mod.getDatabaseWindowsDomain() + "-" +
				mod.getDatabaseConnectionType() + "-" +
				mod.getDatabaseLoginType();
	}
	
	/**
	 * Gives the current test counter for the connection thread class and 0 for any other class
	 * name.
	 */
	public int getCurrentThreadID(String strThreadClass)
	{
		if (CONNECTION_THREAD_CLASS.equals(strThreadClass))
		{
			return CONNECTION_THREAD_ID;
		}
		else
		{
			return 0;
		}
	}
	
	@Override
	protected String getDefaultNameFromUI()
	{
		return TextUtil.get("database");
	}
	
	/**
	 * Built once and stretched both ways so it takes the spare grid space; its change timestamp
	 * fires the same invalidation listener as the other inputs.
	 */
	private DatabaseCallSetupPane getPaneCall()
	{
		if (mpnlCall == null)
		{
			mpnlCall = new DatabaseCallSetupPane(this);
			GridPane.setFillWidth(mpnlCall, true);
			GridPane.setHgrow(mpnlCall, Priority.ALWAYS);
			GridPane.setFillHeight(mpnlCall, true);
			GridPane.setVgrow(mpnlCall, Priority.ALWAYS);
			
			mpnlCall.latestChangeTimeProperty().addListener(getInvalidationListener());
		}
		
		return mpnlCall;
	}
	
	/**
	 * The title is recomputed on each change timestamp of the content: the localized
	 * server-connection text, " - ", the server address, a space and the destination value.
	 */
	protected TitledPane getPaneConnectionContainer()
	{
		if (mpnlConnectionContainer == null)
		{
			mpnlConnectionContainer = CorbitClientUtil.createTitledPane();
			mpnlConnectionContainer.setContent(getPaneConnectionContent());
			mpnlConnectionContainer.setMaxWidth(Double.MAX_VALUE);
			GridPane.setFillWidth(mpnlConnectionContainer, true);
			GridPane.setHgrow(mpnlConnectionContainer, Priority.ALWAYS);
			mpnlConnectionContainer.setText(TextUtil.get("serverConnection"));
			mpnlConnectionContainer.textProperty().bind(
				Bindings.createStringBinding(() -> 
						new StringBuilder(String.valueOf(TextUtil.get("serverConnection")))
						.append(" - ")
						.append(getPaneConnectionContent().getServerAddress())
						.append(" ")
						.append(getPaneConnectionContent().getDestinationValue())
						.toString(), getPaneConnectionContent().latestChangeTimeProperty())
					);

		}
		return mpnlConnectionContainer;
	}
	
	private DatabaseConnectionSetupPane getPaneConnectionContent()
	{
		if (mpnlDBConn == null)
		{
			mpnlDBConn = new DatabaseConnectionSetupPane();
			
			mpnlDBConn.latestChangeTimeProperty().addListener(getInvalidationListener());
		}
		return mpnlDBConn;
	}

	@Override
	public List<String> getSupportedClassIDs()
	{
		return Arrays.asList("system.action.database");
	}
	
	/**
	 * Platform.runLater moves the label updates onto the JavaFX application thread whatever thread
	 * calls. A null status clears the graphic, and the tooltip is replaced every time.
	 */
	@Override
	public void setConnectionStatus(final ConnectionStatus status, final String strStatus, final String strTooltip)
	{
		Platform.runLater(() ->
		{
			getLabelConnectionStatus().setText(strStatus);
			getLabelConnectionStatus().setGraphic(status == null ? null: status.createDefaultGraphic());
			getLabelConnectionStatus().setTooltip(new Tooltip(strTooltip));
		});
	}
	
	/**
	 * Clearing the stored key on the JavaFX thread makes the next check start a test even when the
	 * settings match those of the previous model.
	 */
	@Override
	public void setDataModel(AWorkflowActionModel dataOriginal, AWorkflowActionModel dataEditing)
	{
		super.setDataModel((IComparableSetupModel)dataOriginal, (IComparableSetupModel)dataEditing);
		
		Platform.runLater(() ->
		{
			mstrLastConnection = null; //Force a new connection test
			checkConnection();
		});
	}
	
	/**
	 * checkConnection runs after the export and the base handling, and it reads the connection
	 * settings of the editing model.
	 */
	@Override
	protected void updateToDataModel(AWorkflowActionModel mod)
	{
		if (mod != null)
		{
			getPaneConnectionContent().exportData((ActionDatabaseModel) mod);
			getPaneCall().exportData((ActionDatabaseModel) mod);
		}
			
		super.updateToDataModel(mod);
		
		checkConnection();
	}
	
	private volatile int CONNECTION_THREAD_ID = 0;
	private static final String CONNECTION_THREAD_CLASS = "connectionThread";

	private TitledPane mpnlConnectionContainer;
	private DatabaseConnectionSetupPane mpnlDBConn;
	private DatabaseCallSetupPane mpnlCall;
	/**
	 * Key of the last check; null forces the next checkConnection to start a test.
	 */
	private String mstrLastConnection;
}
