package se.obmevo.corbit.client.workflowcomponent.action;

import se.obmevo.corbit.common.wcomponent.action.ActionImageMagickModel;
import se.obmevo.util.TextUtil;

/**
 * Client-side counterpart of ActionImageMagickModel; it only adds the localised display name from
 * the text resources.
 */
public class ClientActionImageMagickModel  extends ActionImageMagickModel
{
  /** Serial Version UID */
	private static final long serialVersionUID = 1L;

  /**
   * Returns the client variant of the Class name
   * 
   * @return String
   */
  @Override
  public String getClientTypeName()
  {
    return TextUtil.get("actionType-ImageMagick");
  }

}
