package se.obmevo.corbit.client.workflowcomponent.action;

import se.obmevo.corbit.common.wcomponent.action.ActionAppleScriptModel;
import se.obmevo.util.TextUtil;

/**
 * Client-side counterpart of ActionAppleScriptModel; it only adds the localised display name from
 * the text resources.
 */
public class ClientActionAppleScriptModel extends ActionAppleScriptModel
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
    return TextUtil.get("actionType-appleScript");
  }

}
