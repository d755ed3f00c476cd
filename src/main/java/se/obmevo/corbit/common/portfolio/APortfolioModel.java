package se.obmevo.corbit.common.portfolio;

import se.obmevo.core.AVersionModel;

/**
 * A model of an object of the Portfolio server, known there by its ID.
 */
public abstract class APortfolioModel extends AVersionModel {
	private static final long	serialVersionUID	= 1L;
	private static final String	P_ID				= "portfolioID";

	public String getID() {
		return getModelProperty(P_ID, "");
	}

	public void setID(String strID) {
		setModelProperty(P_ID, strID, false);
	}
}
