/*
 * Portfolio catalog source model for the client that links to a PortfolioServerModel found through
 * the stored serverVCID. Linking happens after XML is set, when serverVCID is set as a property,
 * and when the manager's model list changes while no server is linked. A linked server is added as
 * a sub connection status model and its VCID is written back.
 */
package se.obmevo.corbit.client.workflowcomponent.source;

import javafx.collections.ListChangeListener;
import javafx.collections.WeakListChangeListener;

import se.obmevo.IItemWrapper;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.common.portfolio.PortfolioServerModel;
import se.obmevo.corbit.common.wcomponent.source.SourcePortfolioCatalogModel;
import se.obmevo.util.TextUtil;

public class ClientSourcePortfolioCatalogModel extends SourcePortfolioCatalogModel
	{
	private static final long serialVersionUID = 1L;

	private PortfolioServerModel mpropServer;

	/**
	 * Kept in a field because the manager's list holds it only through a weak wrapper; without
	 * this strong reference the listener could be collected and later server loads would be
	 * missed.
	 */
	private transient ListChangeListener<PortfolioServerModel> mServerListListener;

	public ClientSourcePortfolioCatalogModel()
		{
		// If portfolio server started loading after model is run, we need to
		// make sure we get the server object
		mServerListListener = new ListChangeListener<PortfolioServerModel>()
			{
			@Override
			public void onChanged(Change<? extends PortfolioServerModel> c)
				{
				// Only tries while no server is linked and a VCID is stored, so list changes never
				// replace an existing link.
				if (getPortfolioServer() == null && !getPortfolioServerVCID().isEmpty())
					{
					ClientSourcePortfolioCatalogModel.this.setPortfolioServer(CorbitClientUtil.getPortfolioServerManager().getModelWithVCID(ClientSourcePortfolioCatalogModel.this.getPortfolioServerVCID()));
					}
				}
			};
		CorbitClientUtil.getPortfolioServerManager().getDataModels().addListener(new WeakListChangeListener<PortfolioServerModel>(mServerListListener));
		}

	@Override
	public String getClientTypeName()
		{
		return TextUtil.get("sourceType-portfolioCatalog");
		}

	@Override
	public PortfolioServerModel getPortfolioServer()
		{
		return mpropServer;
		}

	@Override
	public void modelPropertySet(String strKey, String strValue, boolean fMoreUpdates)
		{
		super.modelPropertySet(strKey, strValue, fMoreUpdates);
		if ("serverVCID".equals(strKey))
			{
			setPortfolioServer(CorbitClientUtil.getPortfolioServerManager().getModelWithVCID(strValue));
			}
		}

	public void setPortfolioServer(PortfolioServerModel data)
		{
		// The old server is removed as a sub connection status model before the field changes, so
		// after a relink only the current server is attached.
		if (mpropServer != null)
			{
			removeSubConnectionStatusModel(mpropServer);
			}
		mpropServer = data;
		if (mpropServer != null)
			{
			addSubConnectionStatusModel(mpropServer);
			}
		// Keep the stored VCID in step with the linked server; a null server keeps it, so a
		// server loaded later is still linked.
		if (mpropServer != null)
			{
			setModelProperty("serverVCID", mpropServer.getVCID(), false);
			}
		}

	public boolean sourceItemExists(IItemWrapper sourceItem)
		{
		return false;
		}

	@Override
	protected void xmlIsSet()
		{
		super.xmlIsSet();
		setPortfolioServer(CorbitClientUtil.getPortfolioServerManager().getModelWithVCID(getPortfolioServerVCID()));
		}

	}
