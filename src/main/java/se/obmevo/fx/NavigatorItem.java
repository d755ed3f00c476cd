/*
 * Holds the observable state of one navigator entry and derives from it which node is on screen
 * and which controller node goes with it. Callers change loadingProperty or contentProperty and
 * read the two derived properties, visualNodeProperty and controllerNodeProperty. The content
 * given to the constructor must be a Node as well as a NavigatorContent.
 */
package se.obmevo.fx;

import javafx.beans.binding.Bindings;
import javafx.beans.property.FloatProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleFloatProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;

/**
 * An entry of the navigator: title, subtitle, count, loading progress (0 none, -1 not started, up
 * to 1 done) and its content. While nothing is loaded yet the loading node is shown instead of the
 * content.
 */
public class NavigatorItem {
	private final StringProperty mpropTitle;
	private final StringProperty mpropSubTitle = new SimpleStringProperty(this, "sub title", "");
	private final IntegerProperty mpropCount = new SimpleIntegerProperty(this, "count", 0);
	private final FloatProperty mpropLoading = new SimpleFloatProperty(this, "loading", 0f);
	private final ObjectProperty<Node> mpropContent = new SimpleObjectProperty<>(this, "content");
	private final ObjectProperty<Node> mpropVisualNode = new SimpleObjectProperty<>(this, "visual node");
	private final ObjectProperty<Node> mpropControllerNode = new SimpleObjectProperty<>(this, "controller node");
	private final NavigatorContent mcontentRegular;

	public NavigatorItem(String strTitle, NavigatorContent contentRegular, Node nodeLoading) {
		mpropTitle = new SimpleStringProperty(this, "title", strTitle);
		mcontentRegular = contentRegular;
		// The cast throws ClassCastException when the content is not also a Node; a null content
		// passes and leaves the content empty.
		mpropContent.set((Node) contentRegular);
		// Only a loading value of exactly -1 with a non-null loading node picks the loading node.
		// At 0, 0.5 or 1 the content is shown, and without a loading node the content is shown
		// even at -1.
		ObservableValue<Node> valVisual = Bindings.createObjectBinding(
				() -> nodeLoading != null && mpropLoading.get() == -1f ? nodeLoading : mpropContent.get(), mpropLoading, mpropContent);
		mpropVisualNode.bind(valVisual);
		// The controller always comes from the constructor's content, even after contentProperty
		// is set to another node and that node is visible. It is null while the loading node
		// shows.
		mpropControllerNode.bind(Bindings.createObjectBinding(
				() -> mpropVisualNode.get() == mpropContent.get() && mcontentRegular != null ? mcontentRegular.getControllerNode() : null, mpropVisualNode));
	}

	public ObjectProperty<Node> contentProperty() {
		return mpropContent;
	}

	public ObjectProperty<Node> controllerNodeProperty() {
		return mpropControllerNode;
	}

	public IntegerProperty countProperty() {
		return mpropCount;
	}

	/**
	 * Returns the constructor's content, whatever contentProperty holds now.
	 */
	protected NavigatorContent getRegularNode() {
		return mcontentRegular;
	}

	public FloatProperty loadingProperty() {
		return mpropLoading;
	}

	public StringProperty subTitleProperty() {
		return mpropSubTitle;
	}

	public StringProperty titleProperty() {
		return mpropTitle;
	}

	public ObjectProperty<Node> visualNodeProperty() {
		return mpropVisualNode;
	}
}
