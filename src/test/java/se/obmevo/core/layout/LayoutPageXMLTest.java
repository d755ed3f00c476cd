package se.obmevo.core.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import se.obmevo.corbit.client.CorbitLayoutUtilDelegate;
import se.obmevo.corbit.client.layout.component.CorbitLayoutGrid;
import se.obmevo.corbit.client.layout.component.CorbitLayoutTextField;
import se.obmevo.corbit.client.layout.component.CorbitLayoutToggleSwitch;
import se.obmevo.corbit.client.workflow.LayoutComponentType;
import se.obmevo.util.StringUtil;

/**
 * A wizard page built for a workflow export is written to the transfer file's XML and read back by
 * the import as the program does it: the page keeps its inputs, their keys and values, and the
 * import gets a working component for each input.
 */
public class LayoutPageXMLTest {

	@BeforeAll
	public static void startToolkit() throws Exception {
		// the layout components are JavaFX nodes: the toolkit needs a display (Xvfb in CI)
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException e) {
			// already started
		}
		LayoutUtil.setLayoutUtilDelegate(new CorbitLayoutUtilDelegate());
	}

	private static ILayoutComponentModel findInput(ILayoutContainerModel parent, String strInputKey) {
		for (ILayoutComponentModel mod : parent.getLayoutChildren()) {
			if (strInputKey.equals(mod.getInputReferenceUID()))
				return mod;
			if (mod instanceof ILayoutContainerModel) {
				ILayoutComponentModel found = findInput((ILayoutContainerModel) mod, strInputKey);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	@Test
	public void pageRoundTripKeepsInputs() throws Exception {
		// export side: a page as WorkflowTransferWizard.addPage makes it, inputs as the setup panes
		// register them, placed as the toolbox drops them
		LayoutGridModel page = (LayoutGridModel) LayoutComponentType.GRID.getComponent().getLayoutModel().copyLayoutModel();
		page.setEditState(true);
		assertEquals(page.getRowCount() * page.getColumnCount(), page.getLayoutChildren().size());
		assertFalse(page.hasContent());

		CorbitLayoutTextField tf = (CorbitLayoutTextField) LayoutComponentType.TEXT_FIELD.getComponent().copyLayoutComponent();
		tf.getLayoutModel().setInputReferenceUID("source.folder.path");
		tf.getLayoutModel().setText("/data/in");
		tf.getLayoutModel().setPromptText("Folder");
		CorbitLayoutToggleSwitch ts = (CorbitLayoutToggleSwitch) LayoutComponentType.TOGGLE_SWITCH.getComponent().copyLayoutComponent();
		ts.getLayoutModel().setInputReferenceUID("source.folder.scanSubfolders");
		ts.getLayoutModel().setSelected(true);
		((ILayoutContainerModel) page.getLayoutChildren().get(1)).getLayoutChildren().setAll(tf.getLayoutModel().copyLayoutModel());
		((ILayoutContainerModel) page.getLayoutChildren().get(2)).getLayoutChildren().setAll(ts.getLayoutModel().copyLayoutModel());
		assertTrue(page.hasContent());
		String strXML = StringUtil.formatXML(page.getLayoutXML());

		// import side, as WorkflowImportDialog shows a page
		CorbitLayoutGrid grid = (CorbitLayoutGrid) LayoutComponentType.GRID.getComponent().copyLayoutComponent();
		grid.getLayoutModel().setEditState(false);
		Element el = StringUtil.getXMLRootElement(strXML);
		grid.getLayoutModel().setLayoutXML(el);

		assertEquals(page.getRowCount() * page.getColumnCount(), grid.getLayoutModel().getLayoutChildren().size());
		LayoutTextFieldModel modText = (LayoutTextFieldModel) findInput(grid.getLayoutModel(), "source.folder.path");
		assertEquals("/data/in", modText.getText());
		assertEquals("Folder", modText.getPromptText());
		assertEquals(tf.getLayoutModel().getComponentID(), modText.getComponentID());
		LayoutToggleSwitchModel modToggle = (LayoutToggleSwitchModel) findInput(grid.getLayoutModel(), "source.folder.scanSubfolders");
		assertTrue(modToggle.isSelected());
		assertFalse(modToggle.isEditState());

		// the import's inputs are live components: what the user types reaches the model
		CorbitLayoutTextField tfImport = (CorbitLayoutTextField) modText.getLayoutComponent();
		assertSame(modText, tfImport.getLayoutModel());
		assertEquals("/data/in", tfImport.getNode().getText());
		tfImport.getNode().setText("/data/other");
		assertEquals("/data/other", modText.getText());

		// removing an input from the toolbox removes its placed copies
		grid.getLayoutModel().removeComponentWithID(modText.getComponentID());
		assertEquals(null, findInput(grid.getLayoutModel(), "source.folder.path"));
	}
}
