/*
 * Checks how AWorkflowActionModel resolves the files a copy action reads and writes.
 * createCopyAction builds a DestinationModel under the temporary folder and exports it to a
 * property map. It then loads that map into a new ActionCopyModel, so each test sees the
 * destination only as the action's stored properties. The tests call getDestinationFile and
 * getSourceFile with such actions and compare the returned paths with paths built from the same
 * temporary folder.
 */
package se.obmevo.corbit.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.obmevo.DestinationModel;
import se.obmevo.IFileItem;
import se.obmevo.corbit.common.wcomponent.action.ActionCopyModel;

/**
 * The source and destination files that an action works on, as its setup gives them.
 */
public class ActionFileTest {
	/**
	 * JUnit gives each test a new temporary folder, so the "out" folder and any files made in it
	 * never carry over to another test.
	 */
	@TempDir
	File mdir;

	private ActionCopyModel createCopyAction(String strRouting, boolean fOverwrite, boolean fKeepStructure) throws Exception {
		DestinationModel dest = new DestinationModel();
		dest.setRootFolder(new File(mdir, "out").getPath());
		dest.setRoutingFolder(strRouting);
		dest.setOverwrite(fOverwrite);
		dest.setKeepFolderStructure(fKeepStructure);
		Map<String, String> map = new HashMap<>();
		// The destination reaches the action only through this string map, and setModelProperties
		// reads the same keys back.
		DestinationModel.exportDestination(dest, map, null);
		ActionCopyModel mod = new ActionCopyModel();
		mod.setModelProperties(map, false, false);
		return mod;
	}

	@Test
	public void destinationIsRoutedAndKeepsFolderStructure() throws Exception {
		FTFile fileSource = new FTFile(new File(mdir, "a.txt"));
		// With keep-folder-structure on, this path from root sits between the routing folder and
		// the file name: out + in + sub + a.txt gives out/in/sub/a.txt.
		fileSource.setPathFromRoot("sub");

		IFileItem file = AWorkflowActionModel.getDestinationFile(createCopyAction("in", false, true), null, fileSource, fileSource, null);
		assertEquals(new File(mdir, "out/in/sub/a.txt").getPath(), file.getFilePath());
		// Resolving the destination also creates its folders on disk, which this assertion checks.
		assertTrue(new File(mdir, "out/in/sub").isDirectory());

		// This overload takes a new file name and a flag: with true the name b.txt is joined to
		// the root folder, and with false (next call) the root folder itself comes back.
		file = AWorkflowActionModel.getDestinationFile(createCopyAction("", false, false), null, fileSource, fileSource, "b.txt", true, null);
		assertEquals(new File(mdir, "out/b.txt").getPath(), file.getFilePath());
		file = AWorkflowActionModel.getDestinationFile(createCopyAction("", false, false), null, fileSource, fileSource, null, false, null);
		assertEquals(new File(mdir, "out").getPath(), file.getFilePath());
	}

	@Test
	public void existingDestinationOnlyWhenOverwriting() throws Exception {
		FTFile fileSource = new FTFile(new File(mdir, "a.txt"));
		// mkdirs and createNewFile each return true only when they make something, so this also
		// proves out/a.txt did not exist before.
		assertTrue(new File(mdir, "out").mkdirs() && new File(mdir, "out/a.txt").createNewFile());

		// Without overwrite, an existing target file gives null instead of a path.
		assertNull(AWorkflowActionModel.getDestinationFile(createCopyAction("", false, false), null, fileSource, fileSource, null));
		IFileItem file = AWorkflowActionModel.getDestinationFile(createCopyAction("", true, false), null, fileSource, fileSource, null);
		assertEquals(new File(mdir, "out/a.txt").getPath(), file.getFilePath());
	}

	@Test
	public void sourceIsTheItemOrTheExternalFile() throws Exception {
		ActionCopyModel mod = new ActionCopyModel();
		FTFile item = new FTFile(new File(mdir, "item.txt"));
		// With no action source set, the handled item itself comes back as the same instance.
		assertSame(item, AWorkflowActionModel.getSourceFile(mod, null, item));

		WorkflowActionSourceModel source = new WorkflowActionSourceModel();
		// The EXTERNAL_FILE source type makes getSourceFile return the configured path and ignore
		// the item.
		source.setSourceType(WorkflowActionSourceType.EXTERNAL_FILE);
		source.setExternalFilePath(new File(mdir, "other.txt").getPath());
		mod.setActionSource(source);
		assertEquals(new File(mdir, "other.txt").getPath(), AWorkflowActionModel.getSourceFile(mod, null, item).getFilePath());
	}
}
