/*
 * Specializes the generic client model manager for SMTPModel and declares ISMTPUtil, adding no
 * members.
 */
package se.obmevo.corbit.client.manager;

import se.obmevo.corbit.client.AClientModelManager;
import se.obmevo.corbit.common.ISMTPUtil;
import se.obmevo.corbit.common.SMTPModel;

public class ClientSMTPManager extends AClientModelManager<SMTPModel> implements ISMTPUtil
{
}
