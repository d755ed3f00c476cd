package se.obmevo.corbit.client.workflowcomponent.action;

import javafx.collections.ListChangeListener;
import javafx.collections.WeakListChangeListener;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.common.portfolio.PortfolioServerModel;
import se.obmevo.corbit.common.wcomponent.action.ActionPortfolioModel;
import se.obmevo.util.TextUtil;

/**
 * Client model that resolves the stored server VCID to a live PortfolioServerModel and tracks that
 * server's connection status.
 */
public class ClientActionPortfolioModel extends ActionPortfolioModel {
	
	/** Serial Version ID. */
	private static final long serialVersionUID = 1L;
	
	/** The current server model. */
	private transient PortfolioServerModel mpropServer;
	
	/** Listener on the global server list, held here so the list only keeps a weak reference. */
	private transient ListChangeListener<PortfolioServerModel> mlistenerServers;
	
	/** Constructor. */
	public ClientActionPortfolioModel() {
		// Server models can arrive after this action is loaded, so every list change retries
		// resolving a VCID that is still unresolved.
		mlistenerServers = new ListChangeListener<PortfolioServerModel>() {
					
					@Override
					public void onChanged(Change<? extends PortfolioServerModel> c) {
						// Does nothing once a server is set or when no VCID is stored.
						if (getPortfolioServer() == null && !getPortfolioServerVCID().isEmpty()) {
							setPortfolioServer(
									CorbitClientUtil.getPortfolioServerManager().getModelWithVCID(
											getPortfolioServerVCID()));
						}
					}
				};
		CorbitClientUtil.getPortfolioServerManager().getDataModels().addListener(
				new WeakListChangeListener<>(mlistenerServers));
	}

	/** {@inheritDoc} */
	@Override
	public String getClientTypeName() {
		return TextUtil.get("actionType-portfolio");
	}
	
	/** {@inheritDoc} */
	@Override
	public PortfolioServerModel getPortfolioServer() {
		return mpropServer;
	}
	
	/** {@inheritDoc} */
	@Override
	public void modelPropertySet(String strKey, String strValue, boolean fMoreUpdates) {
		super.modelPropertySet(strKey, strValue, fMoreUpdates);
		
		// Keeps the resolved server in step with a VCID set from outside.
		if ("serverVCID".equals(strKey)) {
			setPortfolioServer(CorbitClientUtil.getPortfolioServerManager().getModelWithVCID(
					strValue));
		}
	}
	
	/**
	 * Sets the current PortfolioServerModel.
	 * @param data The PortfolioServerModel
	 */
	public void setPortfolioServer(PortfolioServerModel data) {
		// Swaps the sub status model so that only the current server is tracked.
		if (mpropServer != null) {
			removeSubConnectionStatusModel(mpropServer);
		}
		mpropServer = data;
		if (mpropServer != null) {
			addSubConnectionStatusModel(mpropServer);
		}
		// A null server keeps the stored VCID, so a server loaded later is still linked.
		if (mpropServer != null) {
			setModelProperty("serverVCID", mpropServer.getVCID(), false);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void xmlIsSet() {
		super.xmlIsSet();
		
		// After XML is loaded, resolve the stored VCID to a server model.
		setPortfolioServer(
				CorbitClientUtil.getPortfolioServerManager().getModelWithVCID(
						getPortfolioServerVCID()));
	}
}
