/*
 * Server-side SMTP model that adds nothing to SMTPModel.
 */
package se.obmevo.corbit.server;

import se.obmevo.corbit.common.SMTPModel;

public class CorbitSMTPModel extends SMTPModel {
}
