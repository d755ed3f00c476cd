/*
 * Client-side variant of the Obmevo display ads action model; its only addition is the display
 * type name, read through TextUtil under the key actionType-obmevoDisplayAds.
 */
package se.obmevo.corbit.client.workflowcomponent.action;

import se.obmevo.corbit.common.wcomponent.action.ActionObmevoDisplayAdsModel;
import se.obmevo.util.TextUtil;

public class ClientActionObmevoDisplayAdsModel extends ActionObmevoDisplayAdsModel {

	/** Serial Version ID. */
	private static final long serialVersionUID = 1L;

	/** {@inheritDoc} */
	@Override
	public String getClientTypeName() {
		return TextUtil.get("actionType-obmevoDisplayAds");
	}
}
