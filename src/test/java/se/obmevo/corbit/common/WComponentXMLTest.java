/*
 * Checks that workflow components survive the trip between client and server. A component goes
 * through toXML, is formatted to text and parsed again, and a new instance reads it with setXML.
 * transfer does that text step, so every test reads from freshly parsed XML. The tests cover an
 * email action with an attachment list, FTP settings with the password and public-key auth, Java
 * serialization of the FTP type settings, and a file filter's ordered restrictions. One test also
 * reads the class ID through SimpleWorkflowComponentModel before a concrete model is chosen for
 * it.
 */
package se.obmevo.corbit.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import se.obmevo.corbit.common.wcomponent.action.ActionEmailModel;
import se.obmevo.corbit.common.wcomponent.action.ActionFTPModel;
import se.obmevo.corbit.common.wcomponent.filter.FilterFileModel;
import se.obmevo.core.ftp.FTPConnectionType;
import se.obmevo.core.ftp.FTPSConnectionStrategy;
import se.obmevo.core.ftp.SFTPAuthType;
import se.obmevo.util.StringUtil;

/**
 * A component written to XML (as the client sends it and the database stores it) and read back
 * by a new instance, as the server creates it.
 */
public class WComponentXMLTest {
	/**
	 * The XML text as it is sent and stored, parsed again.
	 */
	private static Element transfer(IWComponentModel mod) throws Exception {
		// Parsing the formatted text gives new nodes, so the reader never shares the writer's DOM.
		return StringUtil.getXMLRootElement(StringUtil.formatXML(mod.toXML()));
	}

	@Test
	public void actionWithListReadBackByClassID() throws Exception {
		ActionEmailModel mod = new ActionEmailModel();
		mod.setName("Mail the file");
		mod.setSendTo("to@example.com");
		mod.setEmailSubject("Handled %FILE_NAME%");
		mod.setAttachCurrentFile(true);
		EmailAttachmentModel att = new EmailAttachmentModel();
		att.setPath("/tmp/extra.pdf");
		att.setRename("info.pdf");
		// The attachment is added to the list the model returns; the read-back below expects
		// exactly this one entry.
		mod.getAttachments().add(att);
		// As the client does before it sends a component (this gives it its IDs).
		mod.checkModelProperties();

		Element el = transfer(mod);
		// The client finds the class ID in the formatted XML text of a broadcast component.
		assertTrue(StringUtil.formatXML(el).contains("\"classID\">system.action.email<"));
		SimpleWorkflowComponentModel simple = new SimpleWorkflowComponentModel();
		simple.setXML(el);
		assertEquals(mod.getClassID(), simple.getClassID());
		// canCreateFromClassID lets a new model confirm it is the right class for the ID read by
		// the generic model.
		assertTrue(new ActionEmailModel().canCreateFromClassID(simple.getClassID()));

		ActionEmailModel read = new ActionEmailModel();
		read.setXML(el);
		// The VCID and VIID assigned by checkModelProperties come back equal, so the IDs are part
		// of the XML.
		assertEquals(mod.getVCID(), read.getVCID());
		assertEquals(mod.getVIID(), read.getVIID());
		assertEquals("Mail the file", read.getName());
		assertEquals("to@example.com", read.getSendTo());
		assertEquals("Handled %FILE_NAME%", read.getEmailSubject());
		assertTrue(read.getAttachCurrentFile());
		List<EmailAttachmentModel> lst = read.getAttachments();
		assertEquals(1, lst.size());
		assertEquals("/tmp/extra.pdf", lst.get(0).getPath());
		assertEquals("info.pdf", lst.get(0).getRename());
	}

	@Test
	public void ftpConnectionSetupKeepsItsTypeAndPassword() throws Exception {
		ActionFTPModel mod = new ActionFTPModel();
		mod.setFTPConnectionType(FTPConnectionType.SFTP);
		mod.setFTPServerPort(2222);
		mod.setFTPPassword("secret");
		mod.setFTPPassive(false);

		Element el = transfer(mod);
		// The password never appears as plain text in the XML, yet the read-back below returns it,
		// so it is stored in another form.
		assertFalse(StringUtil.formatXML(el).contains("secret"));

		ActionFTPModel read = new ActionFTPModel();
		read.setXML(el);
		assertEquals(FTPConnectionType.SFTP, read.getFTPConnectionType());
		assertEquals(2222, read.getFTPServerPort());
		assertEquals("secret", read.getFTPPassword());
		// Passive mode was set to false on purpose and must read back as false.
		assertFalse(read.isFTPPassive());
	}

	@Test
	public void ftpPublicKeyAuthSurvivesThePropertyCheck() throws Exception {
		ActionFTPModel mod = new ActionFTPModel();
		mod.setFTPConnectionType(FTPConnectionType.SFTP);
		mod.setSFTPAuthType(SFTPAuthType.PUBLIC_KEY);
		mod.setSFTPAuthPublicKeyPrivateKeyPath("/keys/id_rsa");

		ActionFTPModel read = new ActionFTPModel();
		read.setXML(transfer(mod));
		// The property check runs after reading; afterwards the auth type must still be
		// PUBLIC_KEY, and its stored text is "publicKey".
		read.checkModelProperties();
		assertEquals(SFTPAuthType.PUBLIC_KEY, read.getSFTPAuthType());
		assertEquals("publicKey", read.getModelProperty(ActionFTPModel.P_SFTP_AUTH_TYPE, ""));
		assertEquals("/keys/id_rsa", read.getSFTPAuthPublicKeyPrivateKeyPath());
	}

	@Test
	public void ftpConnectionSetupKeepsItsTypesWhenDeserialized() throws Exception {
		ActionFTPModel mod = new ActionFTPModel();
		mod.setFTPConnectionType(FTPConnectionType.FTPS);
		mod.setFTPSConnectionStrategy(FTPSConnectionStrategy.AUTH_TLS);
		mod.setSFTPAuthType(SFTPAuthType.PUBLIC_KEY);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// This test uses Java serialization instead of XML, so the enum-valued settings must
		// survive writeObject and readObject.
		try (ObjectOutputStream stream = new ObjectOutputStream(out)) {
			stream.writeObject(mod);
		}
		ActionFTPModel read;
		try (ObjectInputStream stream = new ObjectInputStream(new ByteArrayInputStream(out.toByteArray()))) {
			read = (ActionFTPModel) stream.readObject();
		}
		assertEquals(FTPConnectionType.FTPS, read.getFTPConnectionType());
		assertEquals(FTPSConnectionStrategy.AUTH_TLS, read.getFTPSConnectionStrategy());
		assertEquals(SFTPAuthType.PUBLIC_KEY, read.getSFTPAuthType());
		// A model that never stored the types still reads their defaults.
		assertEquals(FTPSConnectionStrategy.IMPLICIT_SSL, new ActionFTPModel().getFTPSConnectionStrategy());
		assertEquals(SFTPAuthType.CLIENT, new ActionFTPModel().getSFTPAuthType());
	}

	@Test
	public void filterRestrictionsKeepOrderInvertAndSetup() throws Exception {
		FilterFileModel mod = new FilterFileModel();
		// The flag is set explicitly to false so the read-back shows that it is written.
		mod.setAllRestrictionsMustMatch(false);
		FilterRestrictionModel size = new FilterRestrictionModel();
		size.setRestrictionID("fileSize");
		// The setup of a restriction is its own element, with the settings held in its attributes,
		// here under a root named data.
		Element elValue = StringUtil.getEmptyDocument("data").getDocumentElement();
		elValue.setAttribute("value", "10");
		elValue.setAttribute("compare", "moreThan");
		size.setValue(elValue);
		FilterRestrictionModel name = new FilterRestrictionModel();
		name.setRestrictionID("fileName");
		name.setInvert(true);
		mod.getRestrictions().add(size);
		mod.getRestrictions().add(name);

		FilterFileModel read = new FilterFileModel();
		read.setXML(transfer(mod));
		assertFalse(read.isAllRestrictionsMustMatch());
		assertEquals(2, read.getRestrictions().size());
		// Restrictions come back in the order they were added: size first, then name.
		assertEquals("fileSize", read.getRestrictions().get(0).getRestrictionID());
		assertFalse(read.getRestrictions().get(0).isInvert());
		assertEquals("10", read.getRestrictions().get(0).getValue().getAttribute("value"));
		assertEquals("moreThan", read.getRestrictions().get(0).getValue().getAttribute("compare"));
		assertEquals("fileName", read.getRestrictions().get(1).getRestrictionID());
		assertTrue(read.getRestrictions().get(1).isInvert());
		// A restriction saved without setup still gives an element to read attributes from.
		assertEquals("", read.getRestrictions().get(1).getValue().getAttribute("value"));
	}
}
