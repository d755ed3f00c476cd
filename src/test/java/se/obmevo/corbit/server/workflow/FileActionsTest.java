/*
 * Checks file actions on the running workflow server, each in a folder source -> file filter ->
 * action workflow built by run(action, name, content). run() saves the three components, links
 * them, starts the workflow and writes the file into the hot folder. Most tests then wait on the
 * action's effect on disk, while zip and the error tests wait on handled counts instead. The two
 * error tests add a layout with an active error connector in continue mode and share
 * dropTwoRunOnceEach to check the error and passon branches. The workflow ID in mstrVCID is
 * stopped after each test.
 */
package se.obmevo.corbit.server.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.obmevo.corbit.server.workflow.Components.*;
import static se.obmevo.corbit.server.workflow.WorkflowServer.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.obmevo.corbit.common.AWComponentModel;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.common.wcomponent.action.ActionBackupModel;
import se.obmevo.corbit.common.wcomponent.action.ActionCLIModel;
import se.obmevo.corbit.common.wcomponent.action.ActionCopyModel;
import se.obmevo.corbit.common.wcomponent.action.ActionDeleteModel;
import se.obmevo.corbit.common.wcomponent.action.ActionMoveModel;
import se.obmevo.corbit.common.wcomponent.action.ActionTextFileModel;
import se.obmevo.corbit.common.wcomponent.action.ActionUnzipModel;
import se.obmevo.corbit.common.wcomponent.action.ActionZipModel;

/** File actions, each run in a folder source -> file filter -> action workflow on the server. */
class FileActionsTest
{
	@TempDir File mfolder;
	File mfolderIn;
	File mfolderOut;
	String mstrVCID;
	
	@BeforeAll
	static void startServer() throws Exception
	{
		WorkflowServer.start();
	}
	
	@AfterEach
	void stop()
	{
		// Null when a test failed before starting a workflow, so nothing is stopped then.
		if (mstrVCID != null) stopWorkflow(mstrVCID);
	}
	
	/** Starts folder source -> file filter -> action, then drops the file in. */
	private File run(AWComponentModel action, String strName, byte[] content) throws Exception
	{
		mfolderIn = new File(mfolder, "in");
		mfolderIn.mkdirs();
		// Each component is saved before its VIID is read for the links.
		AWComponentModel source = save(folderSource(mfolderIn));
		AWComponentModel filter = save(fileFilter());
		AWComponentModel act = save(action);
		// Links are source, connector, target: INITIAL into the filter, then the filter's "pass"
		// into the action.
		mstrVCID = runWorkflow(new AWComponentModel[] {source, filter, act},
				new String[] {"INITIAL", "INITIAL", filter.getVIID()},
				new String[] {filter.getVIID(), "pass", act.getVIID()});
		File file = new File(mfolderIn, strName);
		// Written only after the workflow runs, so the source sees a new file.
		Files.write(file.toPath(), content);
		return file;
	}
	
	private File out()
	{
		// Creates the File once per test and returns the same one after; it is only a path, not a
		// created folder.
		return mfolderOut == null ? mfolderOut = new File(mfolder, "out") : mfolderOut;
	}
	
	@Test
	void copy() throws Exception
	{
		File fileIn = run(destination(new ActionCopyModel(), out()), "a.txt", "hello".getBytes());
		File fileOut = new File(out(), "a.txt");
		await(30, fileOut::exists);
		assertEquals("hello", Files.readString(fileOut.toPath()));
		// A copy must leave the input in the hot folder.
		assertTrue(fileIn.exists());
	}
	
	@Test
	void move() throws Exception
	{
		File fileIn = run(destination(new ActionMoveModel(), out()), "m.txt", "moved".getBytes());
		File fileOut = new File(out(), "m.txt");
		// Both conditions together show a move: output present and input gone.
		await(30, () -> fileOut.exists() && !fileIn.exists());
		assertEquals("moved", Files.readString(fileOut.toPath()));
	}
	
	@Test
	void delete() throws Exception
	{
		File fileIn = run(new ActionDeleteModel(), "d.txt", "gone".getBytes());
		await(30, () -> !fileIn.exists());
	}
	
	@Test
	void backup() throws Exception
	{
		run(destination(new ActionBackupModel(), out()), "b.txt", "kept".getBytes());
		// The backup's file name is not fixed, so the test counts one file; list() is null while
		// the folder does not exist.
		await(30, () -> out().list() != null && out().list().length == 1);
		assertEquals("kept", Files.readString(out().listFiles()[0].toPath()));
	}
	
	@Test
	void zip() throws Exception
	{
		ActionZipModel mod = destination(new ActionZipModel(), out(), "%F%.zip");
		mod.getSources().add("%FILE_PATH%");
		run(mod, "z.txt", "zipped".getBytes());
		File fileZip = new File(out(), "z.zip");
		// Waits for the item to be counted as handled rather than for the zip to exist, so the
		// archive is complete when opened.
		await(30, () -> CorbitServer.getLiveWorkflowManager().getDataWithVCID(mstrVCID).getHandledOkCount() == 1);
		try (ZipFile zip = new ZipFile(fileZip)) {
			// The file is stored at the archive root under its own name.
			assertEquals("zipped", new String(zip.getInputStream(zip.getEntry("z.txt")).readAllBytes()));
		}
	}
	
	@Test
	void unzip() throws Exception
	{
		File fileZip = new File(mfolder, "u.zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(fileZip))) {
			// A nested entry, so the unzip must recreate the inner folder under out.
			zip.putNextEntry(new ZipEntry("inner/u.txt"));
			zip.write("unzipped".getBytes());
		}
		run(destination(new ActionUnzipModel(), out()), "u.zip", Files.readAllBytes(fileZip.toPath()));
		File fileOut = new File(out(), "inner/u.txt");
		await(30, fileOut::exists);
		assertEquals("unzipped", Files.readString(fileOut.toPath()));
	}
	
	@Test
	void textFile() throws Exception
	{
		// "%F%.log" names the output t.log for t.txt.
		ActionTextFileModel mod = destination(new ActionTextFileModel(), out(), "%F%.log");
		mod.setTextContent("Handled %FILE_NAME%");
		run(mod, "t.txt", "text".getBytes());
		File fileOut = new File(out(), "t.log");
		await(30, fileOut::exists);
		assertEquals("Handled t.txt", Files.readString(fileOut.toPath()).trim());
	}
	
	/** Drops two files in: each fails once, runs the error branch once and then passon. */
	private void dropTwoRunOnceEach() throws Exception
	{
		Files.writeString(new File(mfolderIn, "a.txt").toPath(), "a");
		Files.writeString(new File(mfolderIn, "b.txt").toPath(), "b");
		// Both items must end as failed; each branch file then holds two lines, one per dropped
		// file, showing each branch ran once per item.
		await(60, () -> handledFailed(mstrVCID) == 2);
		assertEquals(2, Files.readAllLines(new File(out(), "error.txt").toPath()).size());
		assertEquals(2, Files.readAllLines(new File(out(), "passon.txt").toPath()).size());
	}
	
	/** A failing action with error mode continue runs its error branch once, then its passon action, for each file. */
	@Test
	void errorContinue() throws Exception
	{
		mfolderIn = new File(mfolder, "in");
		mfolderIn.mkdirs();
		// A plain file used as a parent, so the copy's destination folder beneath it cannot be
		// created and the copy fails for every item.
		File fileNoFolder = new File(mfolder, "not-a-folder");
		Files.writeString(fileNoFolder.toPath(), "");
		AWComponentModel[] cmps = {save(folderSource(mfolderIn)), save(fileFilter()), save(destination(new ActionCopyModel(), new File(fileNoFolder, "out"))),
				save(appendName(new File(out(), "error.txt"))), save(appendName(new File(out(), "passon.txt")))};
		String strCopy = cmps[2].getVIID();
		// The copy's error connector ID is its VIID plus "#all"; its link goes to the error.txt
		// appender and the "passon" link to the passon.txt appender.
		mstrVCID = runWorkflow(errorConnector(strCopy, strCopy + "#all", "continue"), cmps, new String[] {"INITIAL", "INITIAL", cmps[1].getVIID()},
				new String[] {cmps[1].getVIID(), "pass", strCopy}, new String[] {strCopy, strCopy + "#all", cmps[3].getVIID()},
				new String[] {strCopy, "passon", cmps[4].getVIID()});
		dropTwoRunOnceEach();
	}
	
	/** A filter whose restriction fails on the item (PDF version of a text file) under error mode continue: once each. */
	@Test
	void filterErrorContinue() throws Exception
	{
		mfolderIn = new File(mfolder, "in");
		mfolderIn.mkdirs();
		// The PDFVersion restriction is applied to plain text files, so the filter fails on each
		// item; there is no "pass" link, only the error and passon branches.
		AWComponentModel[] cmps = {save(folderSource(mfolderIn)), save(fileFilter(restriction("PDFVersion", false, "<data compare=\"moreThan\">1.6</data>"))),
				save(appendName(new File(out(), "error.txt"))), save(appendName(new File(out(), "passon.txt")))};
		String strFilter = cmps[1].getVIID();
		mstrVCID = runWorkflow(errorConnector(strFilter, strFilter + "#all", "continue"), cmps, new String[] {"INITIAL", "INITIAL", strFilter},
				new String[] {strFilter, strFilter + "#all", cmps[2].getVIID()}, new String[] {strFilter, "passon", cmps[3].getVIID()});
		dropTwoRunOnceEach();
	}
	
	@Test
	void commandLine() throws Exception
	{
		ActionCLIModel mod = new ActionCLIModel();
		// Runs cp with the dropped file's path and an absolute target in the temp folder, so cp
		// must be on the PATH.
		mod.setCommand("cp");
		mod.getParameters().add("%FILE_PATH%");
		mod.getParameters().add(new File(mfolder, "cli.txt").getAbsolutePath());
		run(mod, "c.txt", "command".getBytes());
		File fileOut = new File(mfolder, "cli.txt");
		await(30, fileOut::exists);
		assertEquals("command", Files.readString(fileOut.toPath()));
	}
}
