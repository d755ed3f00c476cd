/*
 * Specializes the generic client model manager for GAMServerModel and adds no behaviour.
 */
package se.obmevo.corbit.client.manager;

import se.obmevo.corbit.client.AClientModelManager;
import se.obmevo.corbit.common.googleAdManager.GAMServerModel;

public class ClientGAMServerManager extends AClientModelManager<GAMServerModel>
{

}
