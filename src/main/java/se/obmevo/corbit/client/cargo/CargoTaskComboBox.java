/*
 * Lets the user pick a CargoTask. Each task is shown under its human-readable name, and the list
 * leaves out NONE.
 */
package se.obmevo.corbit.client.cargo;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.common.cargo.CargoTask;
import se.obmevo.fx.BComboBox;
import se.obmevo.fx.BListCell;
import se.obmevo.util.TextUtil;

public class CargoTaskComboBox extends BComboBox<CargoTask>{
	
	public CargoTaskComboBox() {
		super();
		
		cellLeftProperty().set(TextUtil.get("task"));
		setPromptText(TextUtil.get("prompt-selectTask"));
		// NONE is removed after adding all values. Clearing the selection afterwards leaves the
		// combo empty, so the prompt text is shown instead of the first task.
		getItems().addAll(CargoTask.values());
		getItems().remove(CargoTask.NONE);
		getSelectionModel().clearSelection();
	}

	@Override
	protected void updateItemImpl(BListCell<CargoTask> cell, CargoTask item, boolean empty) {
		super.updateItemImpl(cell, item, empty);
		// Empty cells are left to the base class. Filled cells show CorbitClientUtil's human name
		// instead of the enum constant.
		if(!empty) {
			String strText = "";
			strText = CorbitClientUtil.getHumanName(item);
			cell.setText(strText);
		}
	}
	
	
	
}
