package se.obmevo.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;

import org.junit.jupiter.api.Test;

/**
 * The rules of the models' property bag that client and server rely on when they exchange and
 * store models.
 */
public class PropertyModelTest {
	public static class TestModel extends AVersionModel {
		private static final long serialVersionUID = 1L;
	}

	@Test
	public void listFollowsItsPropertyBothWays() throws Exception {
		TestModel mod = new TestModel();
		OrderedStringModel item = new OrderedStringModel();
		item.setValue("/in/a.txt");
		item.setOrder(2);
		mod.addToList("sourceList", item);

		// The server reads the client's XML: the list comes back as models of their class.
		TestModel modRead = new TestModel();
		modRead.setXML(mod.toXML());
		ObservableList<OrderedStringModel> lst = modRead.getList("sourceList");
		assertEquals(1, lst.size());
		assertEquals("/in/a.txt", lst.get(0).getValue());
		assertEquals(2, lst.get(0).getOrder());

		// A later setXML refills the same list object, so listeners on it stay attached.
		List<Object> lstEvents = new ArrayList<>();
		lst.addListener((javafx.collections.ListChangeListener<OrderedStringModel>) c -> lstEvents.add(c));
		mod.addToList("sourceList", new OrderedStringModel());
		modRead.setXML(mod.toXML());
		assertSame(lst, modRead.getList("sourceList"));
		assertEquals(2, lst.size());
		assertTrue(!lstEvents.isEmpty());

		// Clearing the property clears the list.
		modRead.setModelProperty(APropertyModel.PREFIX_LIST + "sourceList", null, false);
		assertTrue(modRead.getList("sourceList").isEmpty());
	}

	@Test
	public void passwordsAreStoredEncodedOnceAndReadPlain() throws Exception {
		TestModel mod = new TestModel();
		mod.setModelProperty("pw-account", "secret", false);
		String strStored = mod.getModelProperties().get("pw-account");
		assertNotEquals("secret", strStored);

		// Copying the stored properties with encoding on (as an import does) must not encode twice.
		TestModel modCopy = new TestModel();
		modCopy.setModelProperties(mod.getModelProperties(), true, false);
		assertEquals("secret", modCopy.getModelProperty("pw-account", ""));
		assertTrue(!mod.toXML().getTextContent().contains("secret"));
	}

	@Test
	public void copiesAndEdits() throws Exception {
		TestModel mod = new TestModel();
		mod.setName("Original");
		mod.setDescription("kept");

		TestModel modEdit = mod.createEditableCopy();
		assertEquals(mod.getVCID(), modEdit.getVCID());
		assertEquals(mod.getVIID(), modEdit.getVIID());
		modEdit.setName("Edited");
		mod.mergeEdited(modEdit);
		assertEquals("Edited", mod.getName());
		assertEquals("kept", mod.getDescription());
		assertEquals(0, mod.compare("name", modEdit));

		// A copy is a new component.
		TestModel modCopy = mod.createCopy();
		assertNotEquals(mod.getVCID(), modCopy.getVCID());
		assertNotEquals(mod.getVIID(), modCopy.getVIID());
		assertEquals("Edited", modCopy.getName());
	}
}
