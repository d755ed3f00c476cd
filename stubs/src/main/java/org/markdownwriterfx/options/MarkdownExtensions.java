/*
 * Stand-in for the Markdown extension choice of Markdown Writer FX (not served by a registry): the
 * flexmark extensions of a renderer type.
 */
package org.markdownwriterfx.options;

import java.util.Collection;
import java.util.Collections;

import com.vladsch.flexmark.Extension;
import com.vladsch.flexmark.ext.tables.TablesExtension;

public class MarkdownExtensions {

	/** CommonMark: none; FlexMark: tables. */
	public static Collection<Extension> getFlexmarkExtensions(Options.RendererType type) {
		return type == Options.RendererType.FlexMark ? Collections.singletonList(TablesExtension.create()) : Collections.emptyList();
	}
}
