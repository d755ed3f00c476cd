/*
 * Drop-down for choosing a REST call type, with localized labels for the types it offers and
 * lookup by each type's string value.
 */
package se.obmevo.corbit.client;

import se.obmevo.fx.BComboBox;
import se.obmevo.fx.BListCell;
import se.obmevo.restapi.RESTCallType;
import se.obmevo.util.TextUtil;

public class RESTTypeComboBox extends BComboBox<RESTCallType>
{
    public RESTTypeComboBox()
    {
        cellLeftProperty().set(TextUtil.get("restCallType"));
        setPromptText(TextUtil.get("prompt-restCallType"));
        getItems().addAll(RESTCallType.values());
        // The list offers every RESTCallType constant except NONE.
        getItems().remove(RESTCallType.NONE);
    }

    /**
     * Selects the first item whose getValue equals value. If no item matches, the current
     * selection stays as it was.
     */
    public void setType(String value)
    {
        for (RESTCallType item : getItems())
        {
            if (item.getValue().equals(value))
            {
                setValue(item);
                break;
            }
        }
    }

    @Override
    protected void updateItemImpl(BListCell<RESTCallType> cell, RESTCallType item, boolean empty)
    {
        // The superclass renders first, so the case labels below override its text, and types
        // without a case keep whatever text it set.
        super.updateItemImpl(cell, item, empty);

        if (item != null && !empty)
        {
            switch (item)
            {
                case NONE:
                    cell.setText("");
                    break;

                case GET:
                    cell.setText(TextUtil.get("restCallType-get"));
                    break;

                case POST:
                    cell.setText(TextUtil.get("restCallType-post"));
                    break;

                case PUT:
                    cell.setText(TextUtil.get("restCallType-put"));
                    break;

                case DELETE:
                    cell.setText(TextUtil.get("restCallType-delete"));
                    break;

                default:
                    break;
            }
        }
        else
            cell.setGraphic(null);
    }
}
