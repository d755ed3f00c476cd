/*
 * Connects a selected portfolio server model to a PortfolioUtil and runs server work through
 * PortfolioServerThread. Setting serverProperty builds a new PortfolioUtil for that server,
 * configures it from the model and listens for the model's "LUT" change, which reconfigures it;
 * replacing or clearing the server detaches that listener and logs the old util out
 * asynchronously. Server threads are given this object for the model, util, logger and debug
 * stream, and catalogs arrive through setCatalogs, which updates the observable catalog list on
 * the FX thread. cleanup detaches from the current model and logs out.
 */
package se.obmevo.corbit.client.portfolio;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import se.obmevo.ThreadIDHolder;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.PortfolioServerThread;
import se.obmevo.corbit.common.portfolio.IPortfolioServerDelegate;
import se.obmevo.corbit.common.portfolio.PortfolioCatalogModel;
import se.obmevo.corbit.common.portfolio.PortfolioLoginType;
import se.obmevo.corbit.common.portfolio.PortfolioServerModel;
import se.obmevo.corbit.common.portfolio.PortfolioUtil;
import se.obmevo.util.CommonUtil;

public class PortfolioServerBridge implements ThreadIDHolder, IPortfolioServerDelegate
{
	/**
	 * Thread ID reported for the connection thread class; checkConnection passes it, while
	 * getFieldDefinitions passes 0.
	 */
	private volatile int										CONNECTION_THREAD_ID		= 0;
	private static final String						CONNECTION_THREAD_CLASS		= "connectionThread";
	private PropertyChangeListener					mlistenerModelChange;
	private ObjectProperty<PortfolioServerModel>	mpropServer;
	private PortfolioServerThread					mthrConn;
	private ObservableList<PortfolioCatalogModel>	mlstCatalog;
	private PortfolioUtil							mutil;
	private Logger									mlogger;
	private String									mstrLogID;
	private OutputStream							mdebugStream;

	public ObservableList<PortfolioCatalogModel> catalogs()
	{
		if (mlstCatalog == null)
			mlstCatalog = FXCollections.observableArrayList();
		return mlstCatalog;
	}

	/**
	 * Calls run() rather than start(), so the login and catalog fetch happen on the calling
	 * thread, which waits until they finish.
	 */
	public void checkConnection()
	{
		new PortfolioServerThread(CONNECTION_THREAD_ID, this, this, getModel(), CONNECTION_THREAD_CLASS,
				PortfolioBridgeMethod.LOGIN_AND_GET_CATALOG, null).run();
	}

	/**
	 * The server property keeps its model; only the listener and util are released, so
	 * getPortfolioUtil returns null afterwards.
	 */
	public void cleanup()
	{
		if (getModel() != null)
			getModel().removePropertyChangeListener("LUT", getListenerModelChange());
		if (getPortfolioUtil() != null)
			getPortfolioUtil().logoutAsync();
		mutil = null;
	}

	/**
	 * Any class other than the connection thread class gets 0.
	 */
	@Override public int getCurrentThreadID(String strThreadClass)
	{
		if (CONNECTION_THREAD_CLASS.equals(strThreadClass))
			return CONNECTION_THREAD_ID;
		return 0;
	}

	@Override public OutputStream getDebugStream()
	{
		return mdebugStream;
	}

	public void getFieldDefinitions(PortfolioCatalogModel cat)
	{
		// start() runs the field-definition request on a new thread, so this returns at once.
		new PortfolioServerThread(0, this, this, getModel(), CONNECTION_THREAD_CLASS, PortfolioBridgeMethod.GET_FIELD_DEFINITIONS, cat)
				.start();
	}

	private PropertyChangeListener getListenerModelChange()
	{
		if (mlistenerModelChange == null)
		{
			mlistenerModelChange = new PropertyChangeListener()
			{
				@Override public void propertyChange(PropertyChangeEvent evt)
				{
					resetUtil();
				}
			};
		}
		return mlistenerModelChange;
	}

	@Override public Logger getLogger()
	{
		if (mlogger == null)
		{
			// The name part includes the current time, e.g. "142530-portfolio" for a first call at
			// 14:25:30.
			mlogger = CorbitClientUtil.getLogManager().getLogger(getLogID(),
					"connection test/portfolio",
					new StringBuilder(String.valueOf(CommonUtil.getTime("HHmmss"))).append("-portfolio").toString());
		}
		return mlogger;
	}

	@Override public String getLogID()
	{
		// A random UUID is generated once and reused for every later call.
		if (mstrLogID == null)
			mstrLogID = UUID.randomUUID().toString();
		return mstrLogID;
	}

	@Override public PortfolioServerModel getModel()
	{
		return serverProperty().get();
	}

	@Override public PortfolioUtil getPortfolioUtil()
	{
		return mutil;
	}

	@Override public void portfolioThreadDone(int iThreadID)
	{

	}

	public ObjectProperty<PortfolioServerModel> serverProperty()
	{
		if (mpropServer == null)
		{
			mpropServer = new SimpleObjectProperty<PortfolioServerModel>(this, "server");
			mpropServer.addListener((observable, oldV, newV) -> {
				// The old model stops notifying this bridge before the util it would reconfigure
				// is dropped.
				if (oldV != null)
					oldV.removePropertyChangeListener("LUT", getListenerModelChange());

				if (getPortfolioUtil() != null)
					getPortfolioUtil().logoutAsync();

				mutil = null;
				if (newV != null)
				{
					// Key file names come from the model's VCID: VCID "7" gives
					// ext-portfolio-7.pvt and ext-portfolio-7.pub.
					mutil = new PortfolioUtil(
							new File(new StringBuilder("ext-portfolio-").append(newV.getVCID()).append(".pvt").toString()),
							new File(new StringBuilder("ext-portfolio-").append(newV.getVCID()).append(".pub").toString()),
							5000);
					// Configured before the listener is attached, so the util has the model's
					// settings even if "LUT" never changes.
					resetUtil();

					newV.addPropertyChangeListener("LUT", getListenerModelChange());
				}
			});
		}
		return mpropServer;
	}

	private void resetUtil()
	{
		// A new debug buffer on each reset, so earlier debug output is no longer returned by
		// getDebugStream.
		mdebugStream = new ByteArrayOutputStream();
		PortfolioServerModel mod = serverProperty().get();
		// Expects a server to be set; it is reached only after a non-null model is assigned or
		// from that model's own listener.
		if (mod.getPortfolioLoginType() == PortfolioLoginType.API)
		{
			getPortfolioUtil().setAPIKey(mod.getPortfolioLoginAPIKey());
		}
		else
		{
			// Any login type other than API clears the key.
			getPortfolioUtil().setAPIKey(null);
		}
		getPortfolioUtil().setData(mod.getPortfolioScheme(), mod.getPortfolioServerAddress(), mod.getPortfolioServerPort(),
				mdebugStream);
	}

	@Override public void setCatalogs(final List<PortfolioCatalogModel> lstCatalog)
	{
		// The update is posted to the FX thread so this may be called from a worker thread; null
		// clears the list, otherwise its content is replaced.
		Platform.runLater(() -> {
			if (lstCatalog == null)
			{
				catalogs().clear();
			}
			else
			{
				catalogs().setAll(lstCatalog);
			}
		});
	}
}
