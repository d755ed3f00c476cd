package se.obmevo.corbit.client.workflowcomponent.action;

import se.obmevo.corbit.common.wcomponent.action.ActionCopyModel;
import se.obmevo.util.TextUtil;

/**
 * Client-side counterpart of ActionCopyModel; it only adds the localised display name from text
 * resources.
 */
public class ClientActionCopyModel extends ActionCopyModel
{
  /** Serial Version UID */
  private static final long serialVersionUID = 1;

  /**
   * Returns the client variant of the Class name
   * 
   * @return String
   */
  @Override
  public String getClientTypeName()
  {
    return TextUtil.get("actionType-copy");
  }
}
