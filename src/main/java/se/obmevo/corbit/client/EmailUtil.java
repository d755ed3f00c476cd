package se.obmevo.corbit.client;

import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

import se.obmevo.corbit.common.wcomponent.source.SourceEmailModel;

/**
 * Opens a mail store the way the server's email source does, for connection tests in the client.
 */
public class EmailUtil
{
	/**
	 * Connects a store for the model's protocol, server, port and account.
	 *
	 * @param iTimeout Connection and read timeout in milliseconds.
	 */
	public static Store openConnection(SourceEmailModel mod, int iTimeout) throws MessagingException
	{
		Properties props = new Properties();
		String strPropPrefix = "mail." + mod.getProtocol().getValue();

		if (mod.getProtocol().isSSL())
		{
			props.setProperty(strPropPrefix + ".ssl.enable", "true");
		}
		if (mod.isTLS())
		{
			props.setProperty("mail.starttls.enable", "true");
			props.setProperty(strPropPrefix + ".starttls.enable", "true");
		}
		if (mod.getAccountLogin() != null && mod.getAccountLogin().length() > 0)
		{
			props.put(strPropPrefix + ".user", mod.getAccountLogin());
		}
		props.put(strPropPrefix + ".host", mod.getServerAddress());
		props.put(strPropPrefix + ".port", mod.getServerPort() + "");
		props.put(strPropPrefix + ".connectiontimeout", iTimeout + "");
		props.put(strPropPrefix + ".timeout", iTimeout + "");

		Store store = Session.getInstance(props).getStore(mod.getProtocol().getValue());
		store.connect(mod.getServerAddress(), mod.getServerPort(), mod.getAccountLogin(), mod.getAccountPassword());
		return store;
	}
}
