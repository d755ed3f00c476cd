/*
 * Specializes the generic client model manager for CargoServerModel and adds no behaviour.
 */
package se.obmevo.corbit.client.manager;

import se.obmevo.corbit.client.AClientModelManager;
import se.obmevo.corbit.common.cargo.CargoServerModel;

public class ClientCargoServerManager extends AClientModelManager<CargoServerModel>
{

}
