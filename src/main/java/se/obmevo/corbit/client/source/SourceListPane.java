package se.obmevo.corbit.client.source;

import java.util.AbstractMap;
import java.util.List;

import javafx.collections.transformation.SortedList;
import javafx.scene.Node;

import se.obmevo.corbit.client.AWorkflowComponentListCell;
import se.obmevo.corbit.client.AWorkflowComponentListPane;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.common.AWorkflowSourceModel;
import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.util.TextUtil;

/**
 * The UI component that manages the source component list.
 */
public class SourceListPane extends
		AWorkflowComponentListPane<AWorkflowSourceModel> {

	/**
	 * Construct a new instance of {@link SourceListPane}.
	 */
	public SourceListPane() {
		// The list shows the manager's source list under the source setup title.
		super(CorbitClientUtil.getWComponentManager().sourceList(), TextUtil
				.get("sourceSetup"));
		this.getStyleClass().addAll("source-list");
		// - Fill the workflow component types property from the component
		// manager.
		for (IWComponentModel cls : CorbitClientUtil.getWComponentManager()
				.getClasses()) {
			// Only source models become type entries, each keyed by class ID with the client type
			// name as its value. The entries go into the list behind the SortedList because a
			// SortedList is a read-only view. The raw casts assume typesProperty holds a
			// SortedList over a modifiable List; anything else throws ClassCastException.
			if (cls instanceof AWorkflowSourceModel) {
				// - Add the source type to the factory entries.
				((List) ((SortedList) typesProperty().get())
						.getSource())
						.add(new AbstractMap.SimpleEntry<String, String>(cls
								.getClassID(), cls.getClientTypeName()));
			}
		}
	}

	/** {@inheritDoc} */
	protected Node createNodeEmpty() {
		return this.createEmptyLabel(TextUtil.get("noItemCreated"));
	}

	/** {@inheritDoc} */
	@Override
	public AWorkflowComponentListCell<?> createRenderer() {
		return new SourceListCell();
	}

}
