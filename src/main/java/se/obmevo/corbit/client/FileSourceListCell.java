/*
 * List cell that edits its string item in a macro-aware text field opened by a double-click. A
 * listener on the editing property swaps the field in and out and remembers which row is being
 * edited. When editing stops, it writes the field text back into that row of the list. Blank or
 * null items in non-empty cells display a localized placeholder for a new entry.
 */
package se.obmevo.corbit.client;

import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.scene.control.ListCell;
import javafx.scene.input.MouseEvent;

import se.obmevo.fx.control.MacroTextField;
import se.obmevo.util.TextUtil;

public class FileSourceListCell extends ListCell<String>
{
  /**
   * Created on first use by getTextField and reused for every edit in this cell.
   */
  private MacroTextField mtf;
  private int miEditIndex = -1;



  public FileSourceListCell()
  {
    setEditable(true);
    // Show the text field while editing and take over its text when editing ends
    editingProperty().addListener((ChangeListener<Boolean>) (observable,
        oldValue, newValue) ->
    {
      setGraphic(newValue ? getTextField() : null);
      System.out.println("EE " + newValue + ": " + getTextField().getText());
      if (newValue)
      {
        // The row being edited; the cell may show another row by the time editing ends.
        miEditIndex = getIndex();
        setText("");
      }
      else
      {
        // Runs whenever editing stops, so the field text is written back whether the edit was
        // committed or cancelled; the index check skips the write-back if that row is no longer in
        // the list.
        setItem(getTextField().getText());
        if (miEditIndex >= 0 && miEditIndex < getListView().getItems().size())
          getListView().getItems().set(miEditIndex, getItem());
        updateItem(getItem(), false);
      }
      requestLayout();
    });

    this.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>()
    {
      @Override
      public void handle(MouseEvent evt)
      {
        if (!evt.isPopupTrigger())
        {
          if (evt.getClickCount() == 2)
          {
            System.out.println("Edit " + getItem());
            // The field is loaded before startEdit so that the editing listener shows it already
            // holding the current item.
            getTextField().setText(getItem());
            startEdit();
          }
        }
      }
    });
  }



  @Override
  public void commitEdit(String newValue)
  {
    super.commitEdit(newValue);
    System.out.println("New v: " + newValue);
  }



  private MacroTextField getTextField()
  {
    if (mtf == null)
    {
      mtf = new MacroTextField(CorbitClientUtil.getMacroListFull());
    }

    return mtf;
  }



  @Override
  protected void updateItem(String item, boolean empty)
  {
    super.updateItem(item, empty);
    setText(empty || (item != null && !item.isBlank()) ? item
        : "<" + TextUtil.get("new") + ">");
  }
}
