/*
 * Tests PropertiesManager through a subclass that allows two keys. Reading the file drops keys
 * that are not allowed, keeps stored values and fills in defaults for missing keys. A changed
 * value is written to the file, where a new manager reads it, and the file keeps its POSIX
 * permissions. The permission steps need a file system that supports POSIX attributes, or the
 * calls throw.
 */
package se.obmevo.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The settings file: cleaned up on reading, written on change.
 */
public class PropertiesManagerTest {
	private static class TestManager extends PropertiesManager {
		private static final long serialVersionUID = 1L;

		TestManager(File file) {
			super(file);
		}

		@Override
		public Map<String, String> getAllowedKeys() {
			Map<String, String> map = new HashMap<>();
			map.put("www.port", "1976");
			map.put("db.type", null);
			return map;
		}
	}

	@Test
	public void cleanupAndPersistence(@TempDir Path folder) throws Exception {
		File file = folder.resolve("config/Server.prop").toFile();
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), "old.key=1\ndb.type=mysql\n");

		TestManager manager = new TestManager(file);
		assertEquals("1976", manager.getProperty("www.port", null));
		assertEquals("mysql", manager.getProperty("db.type", null));
		assertFalse(manager.getAllProperties().containsKey("old.key"));

		// the file keeps its permissions when it is written
		Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-------"));
		// No explicit save follows: the new manager below can only read 8080 if setProperty has
		// already written the file.
		manager.setProperty("www.port", "8080");
		assertEquals(8080, new TestManager(file).getIntProperty("www.port", 0));
		assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath())));
	}
}
