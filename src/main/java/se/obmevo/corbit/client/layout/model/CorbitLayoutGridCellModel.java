/*
 * Grid cell model whose default type name is the localized grid-cell label followed by its
 * position as [x, y], for example "[2, 0]" when x is 2 and y is 0.
 */
package se.obmevo.corbit.client.layout.model;

import se.obmevo.core.layout.LayoutGridCellModel;
import se.obmevo.util.TextUtil;

public class CorbitLayoutGridCellModel extends LayoutGridCellModel
{

    private static final long serialVersionUID = 1L;

    @Override
    public String createDefaultTypeName()
    {
        return(TextUtil.get("layoutType-gridCell") + " [" + getGridPositionX() + ", " + getGridPositionY() + "]");
    }

}
