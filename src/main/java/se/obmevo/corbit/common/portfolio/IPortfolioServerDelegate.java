package se.obmevo.corbit.common.portfolio;

import java.io.OutputStream;
import java.util.List;
import java.util.logging.Logger;

/**
 * What a Portfolio connection thread reports to and works through.
 */
public interface IPortfolioServerDelegate {
	public OutputStream getDebugStream();

	public Logger getLogger();

	public String getLogID();

	public PortfolioServerModel getModel();

	public PortfolioUtil getPortfolioUtil();

	public void portfolioThreadDone(int iThreadID);

	public void setCatalogs(List<PortfolioCatalogModel> lstCatalog);
}
