/*
 * List cell for portfolio server models that adds nothing to its generic base.
 */
package se.obmevo.corbit.client.portfolio;

import se.obmevo.corbit.client.ADefaultListCell;
import se.obmevo.corbit.common.portfolio.PortfolioServerModel;

public class PortfolioServerListCell extends ADefaultListCell<PortfolioServerModel>
{
}
