package se.obmevo.corbit.migrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import se.obmevo.core.IPropertyModel;
import se.obmevo.corbit.common.SMTPModel;
import se.obmevo.corbit.server.wc.action.ServerActionCopy;
import se.obmevo.util.StringUtil;

/**
 * Plugins of an old version-6 setup file turned into this version's models.
 */
class MigrationV6UtilTest
{
	private static String plugin(String strClass, String... rgstrParam)
	{
		StringBuilder str = new StringBuilder("<plugin class=\"").append(strClass).append("\">");
		for (int i = 0; i < rgstrParam.length; i += 2)
			str.append("<param><paramName>").append(rgstrParam[i]).append("</paramName><paramValue>").append(rgstrParam[i + 1])
					.append("</paramValue></param>");
		return str.append("</plugin>").toString();
	}

	@Test
	void oldActionBecomesServerActionWithItsNameAndSettings() throws Exception
	{
		IPropertyModel mod = MigrationV6Util.formatV6Plugin(
				plugin("se.obmevo.filetrain.action.ActionCopy", "instanceID", "7001", "instanceName", "Copy to out", "destination", "%STATION_NAME%/out"),
				new StringBuffer());

		assertTrue(mod instanceof ServerActionCopy);
		assertEquals("Copy to out", mod.getName());
		assertEquals("", mod.getModelProperty("instanceName", ""));
		// old station variables are renamed to workflow variables
		assertEquals("%WORKFLOW_NAME%/out", mod.getModelProperty("destination", ""));
		// found again by its old ID, as links between old plugins are resolved
		assertSame(mod, MigrationV6Util.getOldModel(7001, ServerActionCopy.class));
	}

	@Test
	void oldSmtpSetupKeepsItsPassword() throws Exception
	{
		IPropertyModel mod = MigrationV6Util.formatV6Plugin(plugin("se.obmevo.filetrain.core.SMTPModel", "instanceID", "7002", "host", "mail.test",
				"password", "--PW--" + StringUtil.encodePassword("secret")), new StringBuffer());

		assertTrue(mod instanceof SMTPModel);
		assertEquals("mail.test", ((SMTPModel) mod).getHost());
		assertEquals("secret", mod.getModelProperty("password", ""));
	}

	@Test
	void unknownOldClassGivesNoModel() throws Exception
	{
		assertNull(MigrationV6Util.formatV6Plugin(plugin("se.obmevo.filetrain.action.ActionNoSuch", "instanceID", "7003"), new StringBuffer()));
	}
}
