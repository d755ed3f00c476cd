package se.obmevo.corbit.common.cargo;

import org.w3c.dom.Element;

import se.obmevo.corbit.common.TransferContainer;

/**
 * A component that holds a Cargo task setup: the XML of the task's model (null when none).
 */
public interface ICargoServerDataSource extends TransferContainer {
	public CargoServerModel cargoServerProperty();

	public Element getCargoTaskSetup();

	public void setCargoTaskSetup(Element elSetup);
}
