/*
 * Combo box listing every FacebookHandlingType in declaration order, with a style class, a
 * localized prompt and a localized label set through cellLeftProperty.
 */
package se.obmevo.corbit.client;

import se.obmevo.corbit.common.FacebookHandlingType;
import se.obmevo.fx.BComboBox;
import se.obmevo.util.TextUtil;

public class FacebookHandlingTypeComboBox extends BComboBox<FacebookHandlingType>
{
  public FacebookHandlingTypeComboBox()
  {
    getStyleClass().add("facebook-handlingtype-combo");
    setPromptText(TextUtil.get("prompt-facebook-handlingType"));
    this.cellLeftProperty().set(TextUtil.get("facebook-handlingType"));

    for (FacebookHandlingType data:FacebookHandlingType.values())
    {
      getItems().add(data);
    }
  }

  
}
