package se.obmevo;

import java.util.HashMap;

/**
 * Setup values by key.
 */
public class SetupMap extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;
}
