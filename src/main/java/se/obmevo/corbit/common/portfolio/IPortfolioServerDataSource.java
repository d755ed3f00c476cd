package se.obmevo.corbit.common.portfolio;

import java.beans.PropertyChangeListener;

import org.w3c.dom.Element;

import se.obmevo.corbit.common.TransferContainer;

/**
 * A component that holds a Portfolio task setup: the XML of the task's model (null when none).
 */
public interface IPortfolioServerDataSource extends TransferContainer {
	public void addPropertyChangeListener(String strKey, PropertyChangeListener listener);

	public PortfolioServerModel getPortfolioServer();

	public Element getPortfolioTaskSetup();

	public void removePropertyChangeListener(String strKey, PropertyChangeListener listener);

	public void setPortfolioTaskSetup(Element elSetup);
}
