/*
 * Runs single workflow actions inside the test workflow server and checks what they leave on disk,
 * in exiftool output, at a loopback HTTP endpoint, in a GreenMail inbox, in MySQL or on the
 * server's JMS topic. Most tests go through run(action, file), which starts a folder source ->
 * file filter -> action chain on an "in" folder under the temp directory, copies the file in and
 * waits until one item is handled OK. Outputs are expected under out(). The started workflow's ID
 * is kept in mstrVCID so stop() can stop it after each test, while the server and the mail server
 * are started once for the whole class.
 */
package se.obmevo.corbit.server.workflow;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static se.obmevo.corbit.server.workflow.Components.*;
import static se.obmevo.corbit.server.workflow.WorkflowServer.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import javax.imageio.ImageIO;
import javax.mail.internet.MimeMessage;

import org.apache.pdfbox.Loader;
import org.json.JSONObject;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.sun.net.httpserver.HttpServer;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;

import se.obmevo.corbit.common.AWComponentModel;
import se.obmevo.corbit.common.BucketModel;
import se.obmevo.corbit.common.DatabaseCallType;
import se.obmevo.corbit.common.Comparison;
import se.obmevo.corbit.common.IPTCInsertModel;
import se.obmevo.corbit.common.IPTCEditOption;
import se.obmevo.corbit.common.RESTParameterModel;
import se.obmevo.corbit.common.SMTPModel;
import se.obmevo.corbit.common.WorkflowMapLinkModel;
import se.obmevo.corbit.common.WorkflowMapModel;
import se.obmevo.corbit.common.XMPEditOption;
import se.obmevo.corbit.common.XMPInsertModel;
import se.obmevo.corbit.common.wcomponent.action.ActionCopyModel;
import se.obmevo.corbit.common.wcomponent.action.ActionDatabaseModel;
import se.obmevo.corbit.common.wcomponent.action.ActionEmailModel;
import se.obmevo.corbit.common.wcomponent.action.ActionForEachModel;
import se.obmevo.corbit.common.wcomponent.action.ActionTextFileModel;
import se.obmevo.corbit.common.wcomponent.action.ActionIPTCModel;
import se.obmevo.corbit.common.wcomponent.action.ActionImageMagickModel;
import se.obmevo.corbit.common.wcomponent.action.ActionPDFMergeModel;
import se.obmevo.corbit.common.wcomponent.action.ActionPDFSplitModel;
import se.obmevo.corbit.common.wcomponent.action.ActionRESTModel;
import se.obmevo.corbit.common.wcomponent.action.ActionWaitModel;
import se.obmevo.corbit.common.wcomponent.action.ActionXMPModel;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.database.DatabaseConnectionType;
import se.obmevo.restapi.RESTCallType;

/** Actions that work on content or talk to other hosts, each in a folder source workflow. */
class ActionsTest
{
	/**
	 * Shared by every test; started on a free localhost port in start() and stopped in stopMail(),
	 * and the email test points its SMTP setup at this port.
	 */
	static GreenMail mmail;
	/**
	 * JUnit makes a fresh temp directory per test; the "in" hot folder and the "out" destination
	 * both live beneath it.
	 */
	@TempDir File mfolder;
	File mfolderIn;
	/**
	 * Set only once a test has started a workflow, so it stays null in tests that fail before that
	 * and stop() then does nothing.
	 */
	String mstrVCID;
	
	@BeforeAll
	static void start() throws Exception
	{
		// The server must be up before any component is saved or any workflow is run.
		WorkflowServer.start();
		mmail = new GreenMail(new ServerSetup(freePort(), "localhost", "smtp"));
		mmail.start();
	}
	
	@AfterAll
	static void stopMail()
	{
		mmail.stop();
	}
	
	@AfterEach
	void stop()
	{
		// Stops the workflow so it no longer watches this test's hot folder after the test ends.
		if (mstrVCID != null) stopWorkflow(mstrVCID);
	}
	
	/** folder source -> file filter -> the action; then the file is put in and handled. */
	private File run(AWComponentModel action, File fileSource) throws Exception
	{
		// The workflow is started before the file is copied in, so the source sees the file arrive
		// as a new item.
		mfolderIn = new File(mfolder, "in");
		mfolderIn.mkdirs();
		mstrVCID = runChain(folderSource(mfolderIn), fileFilter(), action);
		File file = new File(mfolderIn, fileSource.getName());
		Files.copy(fileSource.toPath(), file.toPath());
		// Waits, with 60 as its limit, until exactly one item counts as handled OK, so the
		// action's output is finished before the caller checks it; the returned file is the copy
		// in the hot folder, not fileSource.
		await(60, () -> handledOk(mstrVCID) == 1);
		return file;
	}
	
	private File out()
	{
		// Only a path; nothing here creates the folder, and actions are given it as their
		// destination.
		return new File(mfolder, "out");
	}
	
	private File image(String strName) throws Exception
	{
		File file = new File(mfolder, strName);
		// A blank 40x20 RGB JPEG; the ImageMagick test halves it to 20x10, so a width of 20 shows
		// the resize ran.
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file;
	}
	
	/**
	 * Runs an external tool and returns its trimmed output, with stderr merged in so error text
	 * comes back too and the comparison fails visibly; output is read fully before waitFor so a
	 * full pipe cannot stall the process, and trimming drops the trailing newline exiftool prints.
	 */
	private static String run(String... rgstrCommand) throws Exception
	{
		Process proc = new ProcessBuilder(rgstrCommand).redirectErrorStream(true).start();
		String str = new String(proc.getInputStream().readAllBytes()).trim();
		proc.waitFor();
		return str;
	}
	
	@Test
	void pdfSplit() throws Exception
	{
		File file = new File(mfolder, "three.pdf");
		RestrictionsTest.pdf(file, 3);
		// A split should give one single-page file per page, so the three-page input must leave
		// three files in out.
		run(destination(new ActionPDFSplitModel(), out()), file);
		assertEquals(3, out().list().length);
		// listFiles order is not defined, so any one of the three outputs is checked, and each
		// should have one page.
		try (PDDocument doc = Loader.loadPDF(out().listFiles()[0])) {
			assertEquals(1, doc.getNumberOfPages());
		}
	}
	
	@Test
	void pdfMerge() throws Exception
	{
		File fileOther = new File(mfolder, "other.pdf");
		RestrictionsTest.pdf(fileOther, 2);
		File file = new File(mfolder, "one.pdf");
		RestrictionsTest.pdf(file, 1);
		ActionPDFMergeModel action = destination(new ActionPDFMergeModel(), out(), "merged.pdf");
		// Sources are merged in list order: the %FILE_PATH% macro stands for the dropped one-page
		// file, then the two-page file, giving 1 + 2 = 3 pages.
		action.getSources().addAll(Arrays.asList("%FILE_PATH%", fileOther.getAbsolutePath()));
		run(action, file);
		try (PDDocument doc = Loader.loadPDF(new File(out(), "merged.pdf"))) {
			assertEquals(3, doc.getNumberOfPages());
		}
	}
	
	/** The first PDF's drawing is still read from the destination while the merge is written there, and stays whole. */
	@Test
	void pdfMergeDrawnPage() throws Exception
	{
		File file = new File(mfolder, "drawn.pdf");
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage();
			doc.addPage(page);
			// Uncompressed content stream (compress false) in overwrite mode; the loop makes it
			// long, so a truncated copy would show in the byte comparison.
			try (PDPageContentStream stream = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.OVERWRITE, false)) {
				// Each pass strokes a line from (0, i % 700) to (600, i * 7 % 700); for example i
				// = 100 gives (0, 100) to (600, 0), since 700 % 700 is 0.
				for (int i = 0; i < 1000; i++) {
					stream.moveTo(0, i % 700);
					stream.lineTo(600, i * 7 % 700);
					stream.stroke();
				}
			}
			doc.save(file);
		}
		File fileOther = new File(mfolder, "other.pdf");
		RestrictionsTest.pdf(fileOther, 1);
		ActionPDFMergeModel action = destination(new ActionPDFMergeModel(), out(), "merged.pdf");
		action.getSources().addAll(Arrays.asList("%FILE_PATH%", fileOther.getAbsolutePath()));
		run(action, file);
		// file is the original drawn.pdf in the temp folder, not the hot-folder copy, so it is the
		// reference for the merged page.
		try (PDDocument doc = Loader.loadPDF(new File(out(), "merged.pdf")); PDDocument docDrawn = Loader.loadPDF(file)) {
			assertEquals(2, doc.getNumberOfPages());
			// Page 0 of the merge must carry exactly the source page's content bytes, proving the
			// drawn page comes first and its stream was copied whole.
			assertArrayEquals(docDrawn.getPage(0).getContents().readAllBytes(), doc.getPage(0).getContents().readAllBytes());
		}
	}
	
	@Test
	void imageMagick() throws Exception
	{
		// "%F%.png" turns pic.jpg into pic.png, as the read below expects.
		ActionImageMagickModel action = destination(new ActionImageMagickModel(), out(), "%F%.png");
		// 20x10 keeps the 40x20 image's 2:1 ratio, so the result is exactly 20 wide.
		action.setExtraParameters("-resize 20x10");
		run(action, image("pic.jpg"));
		BufferedImage img = ImageIO.read(new File(out(), "pic.png"));
		assertEquals(20, img.getWidth());
	}
	
	@Test
	void iptc() throws Exception
	{
		ActionIPTCModel action = destination(new ActionIPTCModel(), out());
		// Dataset 120 is the one exiftool reads back as Caption-Abstract; "Caption %F%" becomes
		// "Caption iptc" for iptc.jpg.
		action.getEdits().add(new IPTCInsertModel(120, "Caption %F%", IPTCEditOption.REPLACE));
		run(action, image("iptc.jpg"));
		// -s3 makes exiftool print only the tag value, with no name or padding.
		assertEquals("Caption iptc", run("exiftool", "-s3", "-IPTC:Caption-Abstract", new File(out(), "iptc.jpg").getPath()));
	}
	
	@Test
	void xmp() throws Exception
	{
		ActionXMPModel action = destination(new ActionXMPModel(), out());
		XMPInsertModel edit = new XMPInsertModel();
		// The Dublin Core namespace with property title, which exiftool reports as XMP-dc:Title.
		edit.setXMPNamespace("http://purl.org/dc/elements/1.1/");
		edit.setXMPProperty("title");
		edit.setValue("Title %F%");
		edit.setEditOption(XMPEditOption.REPLACE);
		action.getEdits().add(edit);
		run(action, image("xmp.jpg"));
		assertEquals("Title xmp", run("exiftool", "-s3", "-XMP-dc:Title", new File(out(), "xmp.jpg").getPath()));
	}
	
	/** The wait action passes the item on its condition output once the values match. */
	@Test
	void waitForCondition() throws Exception
	{
		ActionWaitModel action = new ActionWaitModel();
		// The condition holds when the item's file name equals "w.txt", which the file written
		// below does.
		action.setValue1("%FILE_NAME%");
		action.setValue2("w.txt");
		action.setComparison(Comparison.EQUALS);
		action.setTimeout(5);
		mfolderIn = new File(mfolder, "in");
		mfolderIn.mkdirs();
		AWComponentModel filter = fileFilter(), copy = destination(new ActionCopyModel(), out());
		// Built by hand instead of with run(), because the copy has to hang off the wait action's
		// conditionOk connector rather than a default link.
		AWComponentModel[] cmps = {save(folderSource(mfolderIn)), save(filter), save(action), save(copy)};
		// Each String[] is one link given as source component, connector, target, e.g. the
		// filter's "pass" connector into the wait action.
		mstrVCID = runWorkflow(cmps, new String[] {"INITIAL", "INITIAL", cmps[1].getVIID()}, new String[] {cmps[1].getVIID(), "pass", cmps[2].getVIID()},
				new String[] {cmps[2].getVIID(), "conditionOk", cmps[3].getVIID()});
		Files.writeString(new File(mfolderIn, "w.txt").toPath(), "waited");
		// The copy is reachable only through conditionOk, so w.txt appearing in out shows the
		// condition matched within the timeout.
		await(30, () -> new File(out(), "w.txt").exists());
	}
	
	/** The REST action posts the file's name to an HTTP endpoint on loopback. */
	@Test
	void rest() throws Exception
	{
		// One-slot array so the handler lambda, which runs on the HTTP server's thread, can hand
		// the body back to the test.
		String[] rgstrBody = new String[1];
		// Port 0 lets the OS pick a free loopback port, which is read back for the URI.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/items", exchange -> {
			rgstrBody[0] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// Status 204 with length -1 sends no response body.
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		server.start();
		try {
			ActionRESTModel action = new ActionRESTModel();
			action.setURI("http://127.0.0.1:" + server.getAddress().getPort() + "/items");
			action.setCallType(RESTCallType.POST);
			action.setCallMimeType("application/json");
			// One parameter "file" carrying the %FILE_NAME% macro; the POST body must be JSON
			// whose "file" field is "rest.txt".
			action.setList(ActionRESTModel.P_PARAMETER_LIST, List.of(new RESTParameterModel("file", "%FILE_NAME%", false)));
			File file = new File(mfolder, "rest.txt");
			Files.writeString(file.toPath(), "rest");
			run(action, file);
			assertEquals("rest.txt", new JSONObject(rgstrBody[0]).get("file"));
		} finally {
			// In finally so the HTTP server is released even when the assertion fails.
			server.stop(0);
		}
	}
	
	/** For each value of the list, the sub workflow's text action appends the iterator value. */
	@Test
	void forEach() throws Exception
	{
		// The text action appends to out/list.txt, one line per iteration.
		ActionTextFileModel text = destination(new ActionTextFileModel(), out(), "list.txt");
		text.setTextContent("%OBJECT_BUCKET(item)%\n");
		text.setAppendText(true);
		// Saved before the map is built, since the map is filled from its VCID, VIID and class ID.
		save(text);
		ActionForEachModel action = new ActionForEachModel();
		// Split on "," this gives three iterations, a, b and c, each put in bucket item, so the
		// file ends "a\nb\nc\n" and compares equal after trim.
		action.setInputValue("a,b,c");
		action.setDelimiter(",");
		action.setIteratorBucket("item");
		WorkflowMapModel map = new WorkflowMapModel();
		map.addWorkflowItem(text.getVCID(), text.getVIID(), text.getClassID());
		// Linking INITIAL to the text action's "input" connector makes it the sub workflow's entry
		// point.
		map.getWorkflowLinks().add(new WorkflowMapLinkModel("INITIAL", "INITIAL", text.getVIID(), "input"));
		action.setWorkflowMap(map);
		File file = new File(mfolder, "each.txt");
		Files.writeString(file.toPath(), "each");
		run(action, file);
		assertEquals("a\nb\nc", Files.readString(new File(out(), "list.txt").toPath()).trim());
	}
	
	/** An empty delimiter gives the whole input as the one value, and the handling ends. */
	@Test
	void forEachEmptyDelimiter() throws Exception
	{
		ActionTextFileModel text = destination(new ActionTextFileModel(), out(), "list.txt");
		// No append here, so the file holds just the last value written.
		text.setTextContent("%OBJECT_BUCKET(item)%");
		save(text);
		ActionForEachModel action = new ActionForEachModel();
		action.setInputValue("a,b");
		// With an empty delimiter "a,b" is not split, and the one iteration writes "a,b".
		action.setDelimiter("");
		action.setIteratorBucket("item");
		WorkflowMapModel map = new WorkflowMapModel();
		map.addWorkflowItem(text.getVCID(), text.getVIID(), text.getClassID());
		map.getWorkflowLinks().add(new WorkflowMapLinkModel("INITIAL", "INITIAL", text.getVIID(), "input"));
		action.setWorkflowMap(map);
		mfolderIn = new File(mfolder, "in");
		mfolderIn.mkdirs();
		mstrVCID = runChain(folderSource(mfolderIn), fileFilter(), action);
		Files.writeString(new File(mfolderIn, "each.txt").toPath(), "each");
		// Same chain and drop as run(), but with the text file written directly and a shorter
		// limit of 15.
		await(15, () -> handledOk(mstrVCID) == 1);
		assertEquals("a,b", Files.readString(new File(out(), "list.txt").toPath()).trim());
	}
	
	@Test
	void email() throws Exception
	{
		SMTPModel smtp = new SMTPModel();
		// A server-side SMTP setup aimed at GreenMail's port on localhost.
		smtp.setName("Loopback");
		smtp.setHost("localhost");
		smtp.setPort(mmail.getSmtp().getPort());
		smtp.setSenderEmail("server@localhost");
		// The action finds this setup through its VCID, so it must be registered with the server's
		// SMTP manager before the workflow runs.
		CorbitServer.getSMTPManager().change(smtp, "unknown", true);
		ActionEmailModel action = new ActionEmailModel();
		action.setSMTPVCID(smtp.getVCID());
		action.setSendTo("to@localhost");
		action.setEmailSubject("Done %FILE_NAME%");
		action.setEmailBody("Body");
		// Attaches the handled file, so the raw message should name mail.txt.
		action.setAttachCurrentFile(true);
		File file = new File(mfolder, "mail.txt");
		Files.writeString(file.toPath(), "attached text");
		run(action, file);
		// Waits up to 10000 ms for one incoming message.
		assertTrue(mmail.waitForIncomingEmail(10000, 1));
		MimeMessage msg = mmail.getReceivedMessages()[0];
		assertEquals("Done mail.txt", msg.getSubject());
		// Searches the whole raw message, headers and all parts included.
		assertTrue(GreenMailUtil.getWholeMessage(msg).contains("mail.txt"));
	}
	
	private static ActionDatabaseModel query(String strSchema, String strQuery)
	{
		ActionDatabaseModel action = new ActionDatabaseModel();
		action.setDatabaseConnectionType(DatabaseConnectionType.MYSQL);
		action.setDatabaseServerAddress("127.0.0.1");
		action.setDatabaseServerPort(3306);
		action.setDatabaseSID(strSchema);
		action.setDatabaseUser("corbit");
		action.setDatabasePassword("corbit");
		action.setCallType(DatabaseCallType.QUERY);
		action.setQuery(strQuery);
		return action;
	}
	
	/** One Database action inserts the file's name, a second reads it back into an object bucket that a text file writes. */
	@Test
	void database() throws Exception
	{
		String strSchema = System.getenv("MYSQL_WORKFLOW_SCHEMA");
		// Without the environment variable the test is skipped, not failed.
		assumeTrue(strSchema != null && !strSchema.isEmpty(), "MYSQL_WORKFLOW_SCHEMA not set");
		String strURL = "jdbc:mysql://127.0.0.1:3306/" + strSchema;
		try (Connection conn = DriverManager.getConnection(strURL, "corbit", "corbit")) {
			// Drop and recreate so the table holds only the row this run inserts; the check reads
			// just the first row.
			conn.createStatement().execute("DROP TABLE IF EXISTS wf_items");
			conn.createStatement().execute("CREATE TABLE wf_items (name VARCHAR(100))");
		}
		ActionDatabaseModel select = query(strSchema, "SELECT name FROM wf_items");
		// Ties the query result's name column to the found bucket that the text action's macro
		// reads.
		select.getDatabaseQueryResultBuckets().add(new BucketModel("name", "found"));
		ActionTextFileModel text = destination(new ActionTextFileModel(), out(), "found.txt");
		text.setTextContent("%OBJECT_BUCKET(found)%");
		File file = new File(mfolder, "row.txt");
		Files.writeString(file.toPath(), "row");
		mfolderIn = new File(mfolder, "in");
		mfolderIn.mkdirs();
		// Insert runs before select in the chain, so the select sees the row carrying the dropped
		// file's name.
		mstrVCID = runChain(folderSource(mfolderIn), fileFilter(), query(strSchema, "INSERT INTO wf_items VALUES ('%FILE_NAME%')"), select, text);
		// Copied in only after the chain is running, as in run().
		Files.copy(file.toPath(), new File(mfolderIn, "row.txt").toPath());
		await(60, () -> handledOk(mstrVCID) == 1);
		try (Connection conn = DriverManager.getConnection(strURL, "corbit", "corbit");
				ResultSet rs = conn.createStatement().executeQuery("SELECT name FROM wf_items")) {
			assertTrue(rs.next());
			assertEquals("row.txt", rs.getString(1));
		}
		assertEquals("row.txt", Files.readString(new File(out(), "found.txt").toPath()).trim());
	}
	
	/** A listener on the server's broker gets the objectDone message of a handled file on topic.live. */
	@Test
	void topicLive() throws Exception
	{
		// Connects to the server's own broker on its broadcast host and the broadcast port from
		// WorkflowServer.
		javax.jms.Connection conn = new ActiveMQConnectionFactory(
				"tcp://" + CorbitServer.getBroadcastServer().getThread().getBroadcastHost() + ":" + miPortBroadcast).createConnection();
		try {
			conn.start();
			Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer consumer = session.createConsumer(session.createTopic("topic.live"));
			// Copy-on-write list because the JMS listener thread adds while the await condition
			// iterates it.
			List<String> lst = new java.util.concurrent.CopyOnWriteArrayList<>();
			consumer.setMessageListener(msg -> {
				try {
					// Only objectDone messages count; their handler property is expected to
					// contain the handled file's name.
					if ("objectDone".equals(msg.getStringProperty("type"))) lst.add(((TextMessage) msg).getStringProperty("handler"));
				} catch (Exception e) {
					// The listener cannot throw the checked JMSException, so it is rethrown
					// unchecked.
					throw new IllegalStateException(e);
				}
			});
			// The listener is attached before the file is dropped, so the topic message cannot be
			// sent before anyone is subscribed.
			File file = new File(mfolder, "live.txt");
			Files.writeString(file.toPath(), "live");
			run(destination(new ActionCopyModel(), out()), file);
			await(10, () -> lst.stream().anyMatch(str -> str.contains("live.txt")));
		} finally {
			// Closing the connection also closes the session and consumer made from it.
			conn.close();
		}
	}
}
