package se.obmevo.corbit.client;

import se.obmevo.corbit.common.IWComponentModel;

/**
 * A node that shows one workflow component.
 */
public interface IStationComponentRenderer<T extends IWComponentModel>
{
	public T getStationComponentModel();

	public void setStationComponentModel(T item);
}
