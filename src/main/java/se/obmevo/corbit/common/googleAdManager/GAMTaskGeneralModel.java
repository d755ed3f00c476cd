package se.obmevo.corbit.common.googleAdManager;

import se.obmevo.corbit.common.AGeneralTransferModel;

/**
 * What every Google Ad Manager task names: the line item (its ID may hold macros).
 */
public class GAMTaskGeneralModel extends AGeneralTransferModel<GAMTaskGeneralModel, GAMTaskGeneralModel> {
	private static final long	serialVersionUID	= 1L;
	private static final String	P_LINE_ITEM_ID		= "lineItemID";

	public String getLineItemID() {
		return getModelProperty(P_LINE_ITEM_ID, "");
	}

	public void setLineItemID(String strID) {
		setModelProperty(P_LINE_ITEM_ID, strID, false);
	}
}
