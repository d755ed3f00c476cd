/*
 * A list pane of filter models that fills its type list from the component manager's known classes
 * and creates FilterListCell renderers. The superclass gets the manager's filter list and a
 * localized title.
 */
package se.obmevo.corbit.client.filter;

import java.util.AbstractMap;
import java.util.List;

import javafx.collections.transformation.SortedList;
import javafx.scene.Node;

import se.obmevo.corbit.client.AWorkflowComponentListCell;
import se.obmevo.corbit.client.AWorkflowComponentListPane;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.common.AWorkflowFilterModel;
import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.util.TextUtil;

public class FilterListPane extends  AWorkflowComponentListPane<AWorkflowFilterModel> {
    
    public FilterListPane()
    {
        super(CorbitClientUtil.getWComponentManager().filterList(), TextUtil.get("filterSetup"));
        getStyleClass().addAll("filter-list");

        //Add every known filter class to the list of types.
        for(IWComponentModel cls : CorbitClientUtil.getWComponentManager().getClasses())
        {
            if(cls instanceof AWorkflowFilterModel)
            {
                ((List<AbstractMap.SimpleEntry<String,String>>)((SortedList<?>)typesProperty().get()).getSource())
                    .add(new AbstractMap.SimpleEntry<String,String>(cls.getClassID(), cls.getClientTypeName()));
            }
        }
    }

    protected Node createNodeEmpty() {
        // Builds a label from the localized "noItemCreated" text.
        return createEmptyLabel(TextUtil.get("noItemCreated"));
    }

	@Override
	public AWorkflowComponentListCell<?> createRenderer() {
		return new FilterListCell();
	}

}
