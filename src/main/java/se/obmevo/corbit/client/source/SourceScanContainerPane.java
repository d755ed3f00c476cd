package se.obmevo.corbit.client.source;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.TitledPane;

import se.obmevo.fx.AChangePane;
import se.obmevo.util.TextUtil;

/**
 * This is the titled container pane for the scan task setup view. The actual
 * task setup pane implementations are embedded as the container content.
 */
public class SourceScanContainerPane extends TitledPane {

	/**
	 * The handler to handle invalidation events.
	 */
	private EventHandler<AChangePane.InvalidatedEvent> mhandlerInvalidated;

	/**
	 * The text property that reflects the state of the scan setup pane.
	 */
	private StringProperty mpropDescription;

	/**
	 * Construct a new instance of {@link SourceScanContainerPane}. This will
	 * set the pane title.
	 */
	public SourceScanContainerPane() {
		this.setText(TextUtil.get("scan"));
		// The pane starts collapsed, showing only the title and its description.
		this.setExpanded(false);
		// - Style the content of this titled pane so it fits in the proper
		// style graph.
		this.contentProperty().addListener(
				(p, o, n) -> {
					if (n != null) {
						n.getStyleClass().add("titled-content");
					}
				});
		// - Add a binding to reliably update the text property to a value
		// that reflects the defined
		// scan task when scan setup content has changed.
		this.textProperty().bind(
				Bindings.createStringBinding(() -> {
					// The title reads as the scan text, a dash and the description. It follows the
					// description of the current scan pane.
					String description = descriptionProperty().get();
					return ((TextUtil.get("scan") + " - " + (description == null ? ""
							: description)));
				}, descriptionProperty()));
		// - When the content pane has changed, force an update on the text
		// property and bind to
		// the new scan content pane's description property.
		this.contentProperty().addListener(
				(observable, oldValue, newValue) -> {
					// After unbind, the description keeps its last value. Content that is not a
					// scan setup pane therefore leaves the previous text in the title.
					descriptionProperty().unbind();
					// The handler moves from the old content to the new, so only the current
					// content's invalidations are passed on.
					if (oldValue != null && oldValue instanceof AChangePane) {
						((AChangePane) oldValue).removeEventHandler(
								AChangePane.INVALIDATED_TYPE,
								getHandlerInvalidated());
					}
					if (newValue != null && newValue instanceof AChangePane) {
						((AChangePane) newValue).addEventHandler(
								AChangePane.INVALIDATED_TYPE,
								getHandlerInvalidated());
					}
					if (newValue != null
							&& newValue instanceof ASourceScanSetupPane) {
						descriptionProperty().bind(
								((ASourceScanSetupPane) newValue)
										.descriptionProperty());
					}
				});
	}

	/**
	 * Call this method to get the description property.
	 * 
	 * @return The description property.
	 */
	public StringProperty descriptionProperty() {
		if (mpropDescription == null) {
			mpropDescription = new SimpleStringProperty(this, "description");
		}
		return mpropDescription;
	}

	/**
	 * Call this method to get the handler that will handle invalidation events
	 * from the embedded scan setup panel.
	 * 
	 * @return The handler that will handle invalidation events from the embedded
	 *         scan setup panel.
	 */
	private EventHandler<AChangePane.InvalidatedEvent> getHandlerInvalidated() {
		// A single cached instance is needed because removeEventHandler only removes the exact
		// object that was added.
		if (mhandlerInvalidated == null) {
			mhandlerInvalidated = new EventHandler<AChangePane.InvalidatedEvent>() {
				@Override
				public void handle(AChangePane.InvalidatedEvent event) {
					// A new event is fired from this pane, so handlers above it see this container
					// as the source.
					SourceScanContainerPane.this
							.fireEvent(new AChangePane.InvalidatedEvent());
				}
			};
		}
		return mhandlerInvalidated;
	}
}
