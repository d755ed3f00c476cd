/*
 * Grid model that fills its grid with CorbitLayoutGridCellModel instances and names itself with
 * the localized grid label.
 */
package se.obmevo.corbit.client.layout.model;

import se.obmevo.core.layout.LayoutGridCellModel;
import se.obmevo.core.layout.LayoutGridModel;
import se.obmevo.util.TextUtil;

public class CorbitLayoutGridModel extends LayoutGridModel
{

    private static final long serialVersionUID = 1L;

    @Override
    protected LayoutGridCellModel createCell(int iRow, int iCol)
    {
        // Arguments are passed column first, then row: createCell(1, 3) calls setGridPosition(3,
        // 1).
        return(new CorbitLayoutGridCellModel().setGridPosition(iCol, iRow));
    }

    @Override
    public String createDefaultTypeName()
    {
        return(TextUtil.get("layoutType-grid"));
    }

}
