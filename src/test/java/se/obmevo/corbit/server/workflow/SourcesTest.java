/*
 * Runs workflow sources against real hosts started inside the test JVM and checks what the
 * workflow does with the items they find. Before all tests, an FTP server with TLS, an SFTP server
 * and a GreenMail mail server start once on local ports. The FTP and SFTP servers share one root
 * folder under mdirHosts, and the mail server holds the user "in". Each test builds a chain or
 * workflow through the shared helpers, keeps its ID in mstrVCID so the after-each hook stops it,
 * and waits for copied files or handled-OK counts. Tests that start a second workflow stop it
 * themselves in a finally block.
 */
package se.obmevo.corbit.server.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.obmevo.corbit.server.workflow.Components.*;
import static se.obmevo.corbit.server.workflow.WorkflowServer.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import se.obmevo.DestinationModel;
import se.obmevo.corbit.common.AWComponentModel;
import se.obmevo.corbit.common.AWorkflowSourceModel;
import se.obmevo.corbit.common.HandlingStatus;
import se.obmevo.corbit.common.wcomponent.action.ActionCopyModel;
import se.obmevo.corbit.common.wcomponent.action.ActionFTPModel;
import se.obmevo.corbit.common.wcomponent.action.ActionMoveModel;
import se.obmevo.corbit.common.wcomponent.action.ActionTextFileModel;
import se.obmevo.corbit.common.FilterRestrictionModel;
import se.obmevo.corbit.common.WorkflowSetupModel;
import se.obmevo.corbit.common.wcomponent.filter.FilterEmailModel;
import se.obmevo.corbit.common.wcomponent.filter.FilterTimerModel;
import se.obmevo.corbit.common.wcomponent.source.SourceEmailModel;
import se.obmevo.corbit.common.wcomponent.source.SourceFTPModel;
import se.obmevo.corbit.common.wcomponent.source.SourceMultiFolderModel;
import se.obmevo.corbit.common.wcomponent.source.SourceTimerModel;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.core.ftp.FTPConnectionType;
import se.obmevo.core.ftp.FTPSConnectionStrategy;
import se.obmevo.mail.EmailProtocol;

/** Sources find their items on real hosts and hand them to a workflow on the server. */
class SourcesTest
{
	/**
	 * Static and shared by all tests: root is the FTP and SFTP home, and the keystore and the SFTP
	 * host key are also stored here.
	 */
	@TempDir static Path mdirHosts;
	static FtpServer mserverFtp;
	static SshServer mserverSftp;
	static GreenMail mmail;
	/**
	 * Both servers bind port 0, so the ports actually used are read back after each start.
	 */
	static int miPortFtp, miPortSftp;
	@TempDir File mfolder;
	String mstrVCID;
	
	@BeforeAll
	static void start() throws Exception
	{
		WorkflowServer.start();
		Files.createDirectories(mdirHosts.resolve("root"));
		File fileKeystore = mdirHosts.resolve("ks.p12").toFile();
		// The JDK's keytool makes a self-signed RSA key for CN=localhost, valid two days, in a
		// PKCS12 store with password secret. The assertion below fails setup if keytool exits
		// non-zero.
		Process proc = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", fileKeystore.getPath(),
				"-storetype", "PKCS12", "-storepass", "secret", "-alias", "ftp", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2").start();
		assertEquals(0, proc.waitFor());
		FtpServerFactory factory = new FtpServerFactory();
		SslConfigurationFactory ssl = new SslConfigurationFactory();
		ssl.setKeystoreFile(fileKeystore);
		ssl.setKeystoreType("PKCS12");
		ssl.setKeystorePassword("secret");
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("localhost");
		listener.setPort(0);
		// This SSL configuration lets the FTPS test negotiate TLS through AUTH TLS on the same
		// port as plain FTP.
		listener.setSslConfiguration(ssl.createSslConfiguration());
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("user");
		user.setPassword("pw");
		user.setHomeDirectory(mdirHosts.resolve("root").toString());
		// Write permission lets the move test and the upload tests change files on the host.
		user.setAuthorities(List.of(new WritePermission()));
		factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		factory.getUserManager().save(user);
		mserverFtp = factory.createServer();
		mserverFtp.start();
		miPortFtp = factory.getListener("default").getPort();
		
		mserverSftp = SshServer.setUpDefaultServer();
		mserverSftp.setHost("localhost");
		mserverSftp.setPort(0);
		// The host key is generated into host.ser under the shared temp folder.
		mserverSftp.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(mdirHosts.resolve("host.ser")));
		mserverSftp.setPasswordAuthenticator((strUser, strPassword, session) -> "user".equals(strUser) && "pw".equals(strPassword));
		mserverSftp.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		// The virtual file system roots every SFTP session at the same folder the FTP user has as
		// home, so a source's server path resolves below root for both protocols.
		mserverSftp.setFileSystemFactory(new VirtualFileSystemFactory(mdirHosts.resolve("root")));
		mserverSftp.start();
		miPortSftp = mserverSftp.getPort();
		
		// SMTP, POP3 and IMAP each get their own port from a separate freePort call.
		mmail = new GreenMail(new ServerSetup[] {new ServerSetup(freePort(), "localhost", "smtp"),
				new ServerSetup(freePort(), "localhost", "pop3"), new ServerSetup(freePort(), "localhost", "imap")});
		// Mailbox in@localhost with login in and password pw, the account that email and
		// emailSource use.
		mmail.setUser("in@localhost", "in", "pw");
		mmail.start();
	}
	
	@AfterAll
	static void stopHosts()
	{
		mserverFtp.stop();
		// SshServer.stop declares a checked exception; a failure while stopping is ignored here so
		// the mail server still stops.
		try { mserverSftp.stop(); } catch (Exception e) {}
		mmail.stop();
	}
	
	@AfterEach
	void stop()
	{
		// Only the workflow in mstrVCID is stopped here; tests that start another workflow stop it
		// themselves.
		if (mstrVCID != null) stopWorkflow(mstrVCID);
	}
	
	/** source -> file filter -> copy to "out"; returns the copy folder. */
	private File copyFrom(AWorkflowSourceModel source) throws Exception
	{
		File folderOut = new File(mfolder, "out");
		// copyFrom sets mstrVCID as a side effect, so a test that calls it needs no other stop.
		mstrVCID = runChain(source, fileFilter(), destination(new ActionCopyModel(), folderOut));
		return folderOut;
	}
	
	@Test
	void multiFolder() throws Exception
	{
		File folder1 = new File(mfolder, "in1"), folder2 = new File(mfolder, "in2");
		folder1.mkdirs();
		folder2.mkdirs();
		SourceMultiFolderModel source = everySecond(new SourceMultiFolderModel());
		source.setName("Multi");
		// Both absolute paths go into one source, so one workflow watches two folders.
		source.getHotfolderPaths().add(folder1.getAbsolutePath());
		source.getHotfolderPaths().add(folder2.getAbsolutePath());
		File folderOut = copyFrom(source);
		Files.writeString(new File(folder1, "one.txt").toPath(), "1");
		Files.writeString(new File(folder2, "two.txt").toPath(), "2");
		// Waits until one file from each folder has been copied to out.
		await(30, () -> new File(folderOut, "one.txt").exists() && new File(folderOut, "two.txt").exists());
	}
	
	/** The timer source fires every second; each time the text action appends a line. */
	@Test
	void timer() throws Exception
	{
		SourceTimerModel source = everySecond(new SourceTimerModel());
		source.setName("Timer");
		FilterTimerModel filter = restrict(new FilterTimerModel());
		filter.setName("Timer filter");
		ActionTextFileModel action = destination(new ActionTextFileModel(), mfolder, "ticks.txt");
		action.setTextContent("tick\n");
		// Append mode makes each tick add a line instead of replacing the file, so two handlings
		// give "tick\ntick\n" at the start.
		action.setAppendText(true);
		mstrVCID = runChain(source, filter, action);
		File file = new File(mfolder, "ticks.txt");
		// Waits for at least two handled items, then checks that the file begins with two lines.
		await(30, () -> handledOk(mstrVCID) >= 2);
		assertTrue(Files.readString(file.toPath()).startsWith("tick\ntick\n"));
	}
	
	/**
	 * Two sources fail on a missing hot folder: the one with an error connector runs its error
	 * branch, and neither runs the workflow's regular action on a placeholder item. Their
	 * temporary handlings store no events and stay out of the handler cache.
	 */
	@Test
	void sourceError() throws Exception
	{
		File fileError = new File(mfolder, "error.txt"), fileRegular = new File(mfolder, "regular.txt");
		// Components 0 and 1 are sources on folders that are never created; 2 and 3 append item
		// names to regular.txt and error.txt.
		AWComponentModel[] cmps = {save(everySecond(folderSource(new File(mfolder, "missing1")))), save(everySecond(folderSource(new File(mfolder, "missing2")))),
				save(appendName(fileRegular)), save(appendName(fileError))};
		String strSource = cmps[0].getVIID();
		// INITIAL leads to the regular append action, and the first source's #all connector leads
		// to the error append action. errorConnector is given that source, its connector and
		// "stop". The second source has no error row.
		mstrVCID = runWorkflow(errorConnector(strSource, strSource + "#all", "stop"), cmps, new String[] {"INITIAL", "INITIAL", cmps[2].getVIID()},
				new String[] {strSource, strSource + "#all", cmps[3].getVIID()});
		await(30, fileError::exists);
		// The sources poll every second, so three more seconds give them further failing scans
		// before the checks.
		Thread.sleep(3000);
		// Neither source may have sent a placeholder item to the regular action.
		assertTrue(!fileRegular.exists());
		// No cached handler key may contain "In missing", so the failing sources' temporary
		// handlings stayed out of the cache.
		assertTrue(CorbitServer.getHandlerManager().getCache().keySet().stream().noneMatch(strKey -> strKey.contains("In missing")));
		// The server log must show no failed insert of a handling event.
		assertTrue(!Files.readString(new File(mfolderWork, "logs/server.html").toPath()).contains("Error when inserting handling event"));
	}
	
	/** A workflow and its duplicate, as the client's Duplicate makes it, on one hot folder each handle every file. */
	@Test
	void duplicate() throws Exception
	{
		File folderIn = new File(mfolder, "in");
		folderIn.mkdirs();
		mstrVCID = runChain(everySecond(folderSource(folderIn)), appendName(new File(mfolder, "names.txt")));
		// The running setup is copied with createCopy, and the copy is started as its own workflow
		// on the same folder and components.
		String strCopy = runWorkflow((WorkflowSetupModel) CorbitServer.getWorkflowManager().getDataWithVCID(mstrVCID).createCopy());
		try {
			Files.writeString(new File(folderIn, "d1.txt").toPath(), "1");
			Files.writeString(new File(folderIn, "d2.txt").toPath(), "2");
			// Each workflow must count both files as handled OK on its own.
			await(30, () -> handledOk(mstrVCID) >= 2 && handledOk(strCopy) >= 2);
		} finally {
			// The copy's ID is not in mstrVCID, so the after-each hook would leave it running.
			stopWorkflow(strCopy);
		}
	}
	
	/** A source scanning the FTP host's folder strPath every second, the folder created. */
	private SourceFTPModel ftpSource(FTPConnectionType type, int iPort, String strPath) throws Exception
	{
		SourceFTPModel source = everySecond(new SourceFTPModel());
		source.setName("FTP " + type);
		source.setFTPConnectionType(type);
		// FTPS uses explicit AUTH TLS, which the TLS-configured listener on the plain port
		// answers.
		if (type == FTPConnectionType.FTPS) source.setFTPSConnectionStrategy(FTPSConnectionStrategy.AUTH_TLS);
		source.setFTPServerAddress("localhost");
		source.setFTPServerPort(iPort);
		source.setFTPUser("user");
		source.setFTPPassword("pw");
		source.setFTPPassive(true);
		source.setFTPServerPath("/" + strPath);
		// The folder is created on the host before the source runs, so the first scan finds it.
		Files.createDirectories(mdirHosts.resolve("root/" + strPath));
		return source;
	}
	
	private void ftp(FTPConnectionType type, int iPort, String strFile) throws Exception
	{
		// Each protocol scans its own folder, named by type.getValue(), so the FTP, FTPS and SFTP
		// tests do not see each other's files.
		SourceFTPModel source = ftpSource(type, iPort, type.getValue());
		// The remote content names the protocol, so a file copied from another test's folder would
		// fail the check.
		Files.writeString(mdirHosts.resolve("root/" + type.getValue() + "/" + strFile), "remote " + type);
		File fileOut = new File(copyFrom(source), strFile);
		await(60, fileOut::exists);
		// After the copy appears, exactly one item must end handled OK.
		await(10, () -> handledOk(mstrVCID) == 1);
		assertEquals("remote " + type, Files.readString(fileOut.toPath()));
	}
	
	@Test
	void ftp() throws Exception
	{
		ftp(FTPConnectionType.FTP, miPortFtp, "f.txt");
	}
	
	@Test
	void ftps() throws Exception
	{
		ftp(FTPConnectionType.FTPS, miPortFtp, "s.txt");
	}
	
	@Test
	void sftp() throws Exception
	{
		ftp(FTPConnectionType.SFTP, miPortSftp, "sf.txt");
	}
	
	/** A move onto an existing file without overwrite moves nothing, so the next action still gets the FTP item. */
	@Test
	void ftpMoveNotOverwriting() throws Exception
	{
		SourceFTPModel source = ftpSource(FTPConnectionType.FTP, miPortFtp, "mv");
		Files.writeString(mdirHosts.resolve("root/mv/m.txt"), "remote");
		File folderTaken = new File(mfolder, "taken"), folderOut = new File(mfolder, "out");
		folderTaken.mkdirs();
		// The move target already holds an m.txt with different content, so the move lands on an
		// existing file.
		Files.writeString(new File(folderTaken, "m.txt").toPath(), "taken");
		DestinationModel dest = new DestinationModel();
		dest.setRootFolder(folderTaken.getAbsolutePath());
		Map<String, String> map = new HashMap<>();
		// The destination's root folder is exported into a property map, which is then set on the
		// move action.
		DestinationModel.exportDestination(dest, map, null);
		ActionMoveModel move = new ActionMoveModel();
		move.setModelProperties(map, false, false);
		// Chain: FTP source, file filter, move to taken, copy to out.
		mstrVCID = runChain(source, fileFilter(), move, destination(new ActionCopyModel(), folderOut));
		await(60, () -> handledOk(mstrVCID) == 1);
		// The existing file keeps its content and the copy still gets the remote content, so the
		// item reached the copy unchanged.
		assertEquals("taken", Files.readString(new File(folderTaken, "m.txt").toPath()));
		assertEquals("remote", Files.readString(new File(folderOut, "m.txt").toPath()));
	}
	
	/** An FTP action uploading to the FTP host's folder "up", created. */
	private ActionFTPModel uploadAction() throws Exception
	{
		ActionFTPModel action = new ActionFTPModel();
		action.setFTPConnectionType(FTPConnectionType.FTP);
		action.setFTPServerAddress("localhost");
		action.setFTPServerPort(miPortFtp);
		action.setFTPUser("user");
		action.setFTPPassword("pw");
		action.setFTPPassive(true);
		// Created so the upload lands in a folder that already exists on the host.
		Files.createDirectories(mdirHosts.resolve("root/up"));
		// The server path is the destination's routing folder
		DestinationModel dest = new DestinationModel();
		dest.setRoutingFolder("up");
		Map<String, String> map = new HashMap<>();
		DestinationModel.exportDestination(dest, map, null);
		action.setModelProperties(map, false, false);
		return action;
	}
	
	/** The FTP action uploads the handled file to the FTP host. */
	@Test
	void ftpUpload() throws Exception
	{
		File folderIn = new File(mfolder, "in");
		folderIn.mkdirs();
		ActionFTPModel action = uploadAction();
		mstrVCID = runChain(folderSource(folderIn), fileFilter(), action);
		Files.writeString(new File(folderIn, "up.txt").toPath(), "uploaded");
		// The host path under root/up where the upload must land.
		Path pathRemote = mdirHosts.resolve("root/up/up.txt");
		await(60, () -> handledOk(mstrVCID) == 1);
		assertEquals("uploaded", Files.readString(pathRemote));
	}
	
	/** The FTP action uploads a folder item with its contents into that folder below the routing folder. */
	@Test
	void ftpUploadFolder() throws Exception
	{
		File folderIn = new File(mfolder, "in"), folder = new File(mfolder, "F");
		folderIn.mkdirs();
		folder.mkdirs();
		Files.writeString(new File(folder, "a.txt").toPath(), "in folder");
		ActionFTPModel action = uploadAction();
		// This chain has no file filter, so the folder item goes straight to the FTP action.
		mstrVCID = runChain(folderSource(folderIn), action);
		// The prepared folder is moved into the hot folder whole, after the workflow starts, and
		// arrives as one folder item.
		Files.move(folder.toPath(), new File(folderIn, "F").toPath());
		await(60, () -> handledOk(mstrVCID) == 1);
		// The file arrives under up/F, so the folder's name is kept below the routing folder.
		assertEquals("in folder", Files.readString(mdirHosts.resolve("root/up/F/a.txt")));
	}
	
	/** Delivers a mail with an attachment to the user's mailbox. */
	private static void deliver(String strUser, String strAttachment) throws Exception
	{
		// A session with empty properties is enough to build the message; it is not sent by SMTP
		// but delivered straight into the mailbox below.
		MimeMessage msg = new MimeMessage(Session.getInstance(new java.util.Properties()));
		msg.setFrom(new InternetAddress("sender@localhost"));
		msg.setRecipient(Message.RecipientType.TO, new InternetAddress("in@localhost"));
		msg.setSubject("Report");
		msg.setSentDate(new java.util.Date());
		MimeBodyPart part = new MimeBodyPart();
		part.setDataHandler(new DataHandler(new ByteArrayDataSource("attached".getBytes(), "text/plain")));
		part.setFileName(strAttachment);
		MimeBodyPart text = new MimeBodyPart();
		text.setText("See attachment");
		// Two parts: the body text "See attachment" and a text/plain attachment holding "attached"
		// under the given file name.
		msg.setContent(new MimeMultipart(text, part));
		// strUser is the GreenMail login, such as in or both, not the mail address.
		mmail.getManagers().getUserManager().getUser(strUser).deliver(msg);
	}
	
	private static SourceEmailModel emailSource(EmailProtocol protocol, int iPort, String strUser)
	{
		SourceEmailModel source = everySecond(new SourceEmailModel());
		source.setName("Mail " + protocol);
		source.setProtocol(protocol);
		source.setServerAddress("localhost");
		source.setServerPort(iPort);
		source.setAccountLogin(strUser);
		source.setAccountPassword("pw");
		return source;
	}
	
	/** A mail with an attachment; the file filter hands the attachment on to the copy. */
	private void email(EmailProtocol protocol, int iPort, String strAttachment, FilterRestrictionModel... rgEmailRestriction) throws Exception
	{
		deliver("in", strAttachment);
		SourceEmailModel source = emailSource(protocol, iPort, "in");
		File folderOut = new File(mfolder, "out");
		// Without restrictions the chain is source, file filter, copy to out; with them, an Email
		// filter comes before the file filter.
		if (rgEmailRestriction.length == 0) copyFrom(source);
		else {
			FilterEmailModel filter = restrict(new FilterEmailModel(), rgEmailRestriction);
			filter.setName("Mail filter");
			mstrVCID = runChain(source, filter, fileFilter(), destination(new ActionCopyModel(), folderOut));
		}
		// The attachment is saved locally under its index and name, and copied as such
		File fileOut = new File(folderOut, "0-" + strAttachment);
		await(60, fileOut::exists);
		assertEquals("attached", Files.readString(fileOut.toPath()));
	}
	
	@Test
	void pop3() throws Exception
	{
		// POP and IMAP each read from GreenMail's own port for that protocol.
		email(EmailProtocol.POP, mmail.getPop3().getPort(), "pop.txt");
	}
	
	@Test
	void imap() throws Exception
	{
		email(EmailProtocol.IMAP, mmail.getImap().getPort(), "imap.txt");
	}
	
	/** Two workflows on one mailbox each keep their own handling of its mail. */
	@Test
	void twoWorkflowsOneMailbox() throws Exception
	{
		// A separate mailbox, so this test's single mail is the only one in it.
		mmail.setUser("both@localhost", "both", "pw");
		deliver("both", "both.txt");
		// Both workflows read the same IMAP mailbox into separate copy folders.
		String strVCID1 = runChain(emailSource(EmailProtocol.IMAP, mmail.getImap().getPort(), "both"), fileFilter(), destination(new ActionCopyModel(), new File(mfolder, "out1")));
		mstrVCID = runChain(emailSource(EmailProtocol.IMAP, mmail.getImap().getPort(), "both"), fileFilter(), destination(new ActionCopyModel(), new File(mfolder, "out2")));
		try {
			for (String strVCID : List.of(strVCID1, mstrVCID)) {
				// Each workflow must have exactly one handled-OK item for the same single mail.
				await(60, () -> CorbitServer.getHandlerManager().getItems(null, strVCID, null, List.of(HandlingStatus.HANDLED_OK), -1, null).size() == 1);
			}
		} finally {
			// Stops the first workflow; the second one is in mstrVCID.
			stopWorkflow(strVCID1);
		}
	}
	
	/** The Email filter passes the mail on when its restrictions hold (subject, sender, body, attachments). */
	@Test
	void emailFilter() throws Exception
	{
		// Each restriction matches the mail that deliver builds: subject Report, sender
		// sender@localhost, recipient in@localhost, sent just now, body "See attachment", and one
		// attachment ending in .txt.
		email(EmailProtocol.IMAP, mmail.getImap().getPort(), "filtered.txt",
				restriction("emailSubject", false, "<data>Rep*</data>"),
				restriction("emailSender", false, "<data>sender@*</data>"),
				restriction("emailTo", false, "<data>in@*</data>"),
				restriction("emailSent", false, "<data compare=\"lessThan\" unit=\"hour\">1</data>"),
				restriction("emailBody", false, "<data>*attachment*</data>"),
				restriction("attCount", false, "<data compare=\"equals\">1</data>"),
				restriction("attName", false, "<data>*.txt</data>"));
	}
}
