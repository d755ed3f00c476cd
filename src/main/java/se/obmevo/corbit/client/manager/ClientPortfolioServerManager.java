/*
 * Specializes the generic client model manager for PortfolioServerModel and adds no behaviour.
 */
package se.obmevo.corbit.client.manager;

import se.obmevo.corbit.client.AClientModelManager;
import se.obmevo.corbit.common.portfolio.PortfolioServerModel;

public class ClientPortfolioServerManager extends AClientModelManager<PortfolioServerModel>
{

}
