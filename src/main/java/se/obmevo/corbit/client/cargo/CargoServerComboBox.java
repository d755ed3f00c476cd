/*
 * A combo box of the Cargo server models held by the shared server manager, sorted by name
 * ignoring case. It rebuilds its items whenever the manager's list changes and keeps the current
 * selection when it does.
 */
package se.obmevo.corbit.client.cargo;

import java.util.Comparator;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.WeakListChangeListener;
import javafx.collections.transformation.SortedList;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.common.cargo.CargoServerModel;
import se.obmevo.fx.BComboBox;
import se.obmevo.util.TextUtil;

public class CargoServerComboBox extends BComboBox<CargoServerModel>
{
  /**
   * Kept in a final field because the manager gets only a weak wrapper; without this strong
   * reference the listener could be collected and updates would stop.
   */
  private final ListChangeListener<Object> modelsListener;

  public CargoServerComboBox()
  {
    super();

    getStyleClass().add("cargo-combo");
    setPromptText(TextUtil.get("prompt-selectCargoServer")); //$NON-NLS-1$
    cellLeftProperty().set(TextUtil.get("cargoServer")); //$NON-NLS-1$

    modelsListener = new ListChangeListener<Object>()
    {
      @Override
      public void onChanged(ListChangeListener.Change<?> change)
      {
        updateItems();
      }
    };
    // The weak wrapper lets this combo box be garbage-collected while the manager's list lives on.
    CorbitClientUtil.getCargoServerManager().getDataModels().addListener(new WeakListChangeListener<Object>(modelsListener));

    updateItems();
  }

  /**
   * Clears the selection first, so a null or unknown VCID leaves nothing selected; the first item
   * whose VCID matches wins.
   */
  public void setSelectedVCID(String strVCID)
  {
    setValue(null);
    for(CargoServerModel data : getItems())
    {
      if(data.getVCID().equals(strVCID))
      {
        setValue(data);
        return;
      }
    }
  }

  private void updateItems()
  {
    // The current value is saved here and set again after the items are replaced.
    CargoServerModel mod = getValue();

    // Each change rebuilds a sorted copy of the whole list, e.g. names "beta" and "Alpha" give
    // Alpha, beta.
    setItems(new SortedList<CargoServerModel>(FXCollections.observableArrayList(CorbitClientUtil.getCargoServerManager().getDataModels()),
        new Comparator<CargoServerModel>()
        {
          @Override
          public int compare(CargoServerModel o1, CargoServerModel o2)
          {
            return o1.getName().compareToIgnoreCase(o2.getName());
          }
        }));

    setValue(mod);
  }
}
