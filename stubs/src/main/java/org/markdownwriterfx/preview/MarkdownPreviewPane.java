/*
 * Stand-in for the preview pane of Markdown Writer FX (not served by a registry): renders the
 * Markdown tree with flexmark's HTML renderer into a WebView.
 */
package org.markdownwriterfx.preview;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.control.IndexRange;
import javafx.scene.web.WebView;

import org.markdownwriterfx.options.MarkdownExtensions;
import org.markdownwriterfx.options.Options;

import com.vladsch.flexmark.ast.Document;
import com.vladsch.flexmark.html.HtmlRenderer;

public class MarkdownPreviewPane {
	public enum Type {
		Web
	}

	private final StringProperty mpropMarkdownText = new SimpleStringProperty(this, "markdown text", "");
	private final ObjectProperty<Document> mpropMarkdownAST = new SimpleObjectProperty<>(this, "markdown AST");
	private final ObjectProperty<IndexRange> mpropEditorSelection = new SimpleObjectProperty<>(this, "editor selection", new IndexRange(0, 0));
	private Options.RendererType mtypeRenderer = Options.getRendererType();
	private WebView mview;

	public MarkdownPreviewPane() {
		mpropMarkdownAST.addListener((o, oldV, newV) -> update());
	}

	public ObjectProperty<IndexRange> editorSelectionProperty() {
		return mpropEditorSelection;
	}

	public Node getNode() {
		if (mview == null) {
			mview = new WebView();
			update();
		}
		return mview;
	}

	public ObjectProperty<Document> markdownASTProperty() {
		return mpropMarkdownAST;
	}

	public StringProperty markdownTextProperty() {
		return mpropMarkdownText;
	}

	public void setRendererType(Options.RendererType type) {
		mtypeRenderer = type;
		update();
	}

	/** Only the web preview is offered. */
	public void setType(Type type) {
		// The type argument is ignored and the web view is always shown, while the application's
		// pane switches between its kinds of preview.
		update();
	}

	private void update() {
		if (mview == null)
			return;
		Document doc = mpropMarkdownAST.get();
		String strHTML = doc == null ? "" : HtmlRenderer.builder().extensions(MarkdownExtensions.getFlexmarkExtensions(mtypeRenderer)).build().render(doc);
		mview.getEngine().loadContent("<html><body>" + strHTML + "</body></html>");
	}
}
