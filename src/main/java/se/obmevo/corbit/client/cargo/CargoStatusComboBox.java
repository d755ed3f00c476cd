/*
 * Combo box of Cargo statuses with the title "status". createData supplies blank Status objects to
 * the base class. getUnknownData supplies a "[do not change]" entry.
 */
package se.obmevo.corbit.client.cargo;

import se.obmevo.cargo.system.Status;
import se.obmevo.util.TextUtil;

public class CargoStatusComboBox extends ACargoDataComboBox<Status>{

	public CargoStatusComboBox() {
		super();
		titleProperty().set(TextUtil.get("status"));
	}

	

	@Override
	protected Status createData(){
		return new Status();
	}
	
	

	@Override
	protected Status getUnknownData() {
		// The "do not change" entry is created once and the same instance is returned on every
		// call. Its system ID of -1 is what tells it apart from real statuses.
		if(mstatusDoNotChange == null) {
			mstatusDoNotChange = new Status();
			mstatusDoNotChange.setSystemID(-1);
			mstatusDoNotChange.setDataName("["+TextUtil.get("doNotChange")+"]");
		}
		return mstatusDoNotChange;
	}



	
	private Status mstatusDoNotChange = null;
}
