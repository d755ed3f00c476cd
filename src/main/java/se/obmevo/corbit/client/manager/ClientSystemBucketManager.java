/*
 * Specializes the generic client model manager for BucketModel without adding behaviour.
 */
package se.obmevo.corbit.client.manager;

import se.obmevo.corbit.client.AClientModelManager;
import se.obmevo.corbit.common.BucketModel;

public class ClientSystemBucketManager extends AClientModelManager<BucketModel>
{

}
