/*
 * Combo box whose items are read and selected through a text form that each subclass supplies with
 * itemToString. Every selection change writes that text, or null for no selection, into the string
 * value property, and setStringValue selects an item by its text.
 */
package se.obmevo.corbit.client;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;

import se.obmevo.fx.BComboBox;

public abstract class BPlusComboBox<T> extends BComboBox<T> {
  private StringProperty mpropStringValue;

  public BPlusComboBox() {
    valueProperty().addListener((ChangeListener<T>)(observable, oldValue, newValue) -> {
      stringValueProperty().set(newValue == null ? null : itemToString(newValue));
    });
  }

  public void addItem(T data) {
    getItems().add(data);
  }

  public void clearItems() {
    getItems().clear();
  }

  public List<String> getStringValues() {
    List<String> lst = new ArrayList<>();

    for (T item : getItems())
      lst.add(itemToString(item));

    return lst;
  }

  public abstract String itemToString(T item);

  /**
   * Linear search over the item texts: the first equal text wins when several items share it, and
   * with no match the selection is left unchanged and null is returned.
   */
  public T setStringValue(String value) {
    List<String> lst = getStringValues();

    for (int i = 0; i < lst.size(); i++) {
      if (lst.get(i).equals(value)) {
        getSelectionModel().select(i);
        return getItems().get(i);
      }
    }

    return null;
  }

  public StringProperty stringValueProperty() {
    if (mpropStringValue == null)
      mpropStringValue = new SimpleStringProperty(this, "string value");

    return mpropStringValue;
  }
}
