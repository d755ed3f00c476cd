package se.obmevo.corbit.client.workflowcomponent.action;

import se.obmevo.corbit.common.wcomponent.action.ActionClaroModel;
import se.obmevo.util.TextUtil;

/**
 * Client-side counterpart of ActionClaroModel; it only adds the localised display name from text
 * resources.
 */
public class ClientActionClaroModel extends ActionClaroModel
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
    return TextUtil.get("actionType-claro");
  }
}
