/*
 * Loads a UTF-8 stream of key=value lines into a map once, at construction, and serves texts from
 * it; ResourceBundle falls back to the parent for keys the map lacks, and getKeys reports both
 * sets.
 */
package se.obmevo.core;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Texts read from a UTF-8 file of "key=value" lines (lines starting with "#" are comments); keys
 * the file lacks come from the parent bundle.
 */
public class LResourceBundle extends ResourceBundle {
	private final Map<String, String> mmapText;

	public LResourceBundle(String strPath, ResourceBundle parent) throws IOException {
		// The reader in the private constructor closes this stream; 256 is the map's starting
		// capacity.
		this(new FileInputStream(strPath), parent, 256);
	}

	public LResourceBundle(URL url, ResourceBundle parent, int iCapacity) throws IOException {
		this(url.openStream(), parent, iCapacity);
	}

	private LResourceBundle(InputStream input, ResourceBundle parent, int iCapacity) throws IOException {
		mmapText = new HashMap<>(iCapacity);
		setParent(parent);
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
			String strLine;
			while ((strLine = reader.readLine()) != null) {
				int i = strLine.indexOf('=');
				// Skips comments, lines without "=" and lines starting with "=", whose key would
				// be empty.
				if (strLine.startsWith("#") || i <= 0) continue;
				// Only the key is trimmed: "a = b\nc" stores key "a" with value " b", a newline
				// and "c". A repeated key keeps its last line.
				mmapText.put(strLine.substring(0, i).trim(), strLine.substring(i + 1).replace("\\n", "\n"));
			}
		}
	}

	@Override
	protected Object handleGetObject(String strKey) {
		// Returning null for an unknown key lets ResourceBundle ask the parent.
		return mmapText.get(strKey);
	}

	@Override
	public Enumeration<String> getKeys() {
		Set<String> set = new HashSet<>(mmapText.keySet());
		if (parent != null) set.addAll(Collections.list(parent.getKeys()));
		return Collections.enumeration(set);
	}
}
