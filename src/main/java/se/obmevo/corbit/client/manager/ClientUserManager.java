/*
 * Specializes the generic client model manager for CorbitUserModel without adding behaviour.
 */
package se.obmevo.corbit.client.manager;

import se.obmevo.corbit.client.AClientModelManager;
import se.obmevo.corbit.common.CorbitUserModel;

public class ClientUserManager extends AClientModelManager<CorbitUserModel>
{

}
