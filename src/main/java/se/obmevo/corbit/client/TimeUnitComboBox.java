/*
 * Offers the four restriction time units in a drop-down and shows each one as localized text
 * looked up through TextUtil, not as the constant's name. The same cell factory draws the list
 * cells and the button cell, so the closed box and the open list show the same words. The box
 * starts on DAY.
 */
package se.obmevo.corbit.client;

import javafx.scene.control.ListCell;

import se.obmevo.RestrictionTimeUnit;
import se.obmevo.fx.BComboBox;
import se.obmevo.util.TextUtil;

public class TimeUnitComboBox extends BComboBox<RestrictionTimeUnit>
{
    public TimeUnitComboBox()
    {
        setCellFactory((r) -> {
            return (new ListCell<RestrictionTimeUnit>()
            {
                @Override
                protected void updateItem(RestrictionTimeUnit item, boolean empty)
                {
                    super.updateItem(item, empty);
                    // Cells are reused as the list scrolls, so an empty or null cell must have its
                    // text and graphic cleared, or it would keep showing an earlier unit.
                    if (item != null && !empty)
                    {
                        switch (item)
                        {
                            case SECOND:
                                setText(TextUtil.get("timeUnitSecond"));
                                break;
                            case MINUTE:
                                setText(TextUtil.get("timeUnitMinute"));
                                break;
                            case HOUR:
                                setText(TextUtil.get("timeUnitHour"));
                                break;
                            case DAY:
                                setText(TextUtil.get("timeUnitDay"));
                                break;
                            default:
                                break;
                        }
                    }
                    else
                    {
                        setText(null);
                        setGraphic(null);
                    }
                }
            });
        });
        
        // The factory lambda ignores its argument, so passing null just yields one more cell of
        // the same kind.
        setButtonCell(getCellFactory().call(null));
        
        getItems().add(RestrictionTimeUnit.SECOND);
        getItems().add(RestrictionTimeUnit.MINUTE);
        getItems().add(RestrictionTimeUnit.HOUR);
        getItems().add(RestrictionTimeUnit.DAY);
        
        setValue(RestrictionTimeUnit.DAY);
    }
}
