package se.obmevo.corbit.client.workflowcomponent.action;

import se.obmevo.corbit.common.wcomponent.action.ActionFacebookModel;
import se.obmevo.util.TextUtil;

/**
 * Client-side Facebook action model; it only adds the localized type name.
 */
public class ClientActionFacebookModel extends ActionFacebookModel {

	/** Serial Version ID. */
	private static final long serialVersionUID = 1L;

	/** {@inheritDoc} */
	@Override
	public String getClientTypeName() {
		return TextUtil.get("actionType-facebook");
	}
}
