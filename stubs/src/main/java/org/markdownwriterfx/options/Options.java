/*
 * Stand-in for the options of Markdown Writer FX (an application, not served by a registry): only
 * the members this program calls. The renderer type is read from the preferences.
 */
package org.markdownwriterfx.options;

import java.util.prefs.Preferences;

public class Options {
	public enum RendererType {
		CommonMark, FlexMark
	}

	private static RendererType mtypeRenderer = RendererType.CommonMark;

	/** Reads the renderer type (key "markdownRenderer"); an unknown value keeps CommonMark. */
	public static void load(Preferences pref) {
		try {
			mtypeRenderer = RendererType.valueOf(pref.get("markdownRenderer", RendererType.CommonMark.name()));
		} catch (IllegalArgumentException e) {
			mtypeRenderer = RendererType.CommonMark;
		}
	}

	public static RendererType getRendererType() {
		return mtypeRenderer;
	}
}
