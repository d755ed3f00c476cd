/*
 * Top-level layout container that wraps a new CorbitLayoutRootModel and reports the type ID
 * "root". It creates no node of its own and offers no setup pane, returning null for both, so code
 * calling createNode or getSetupPane on it must expect null.
 */
package se.obmevo.corbit.client.layout.component;

import javafx.scene.layout.Pane;

import se.obmevo.corbit.client.layout.model.CorbitLayoutRootModel;
import se.obmevo.corbit.client.layout.setup.ALayoutComponentSetupPane;
import se.obmevo.core.layout.LayoutGridModel;
import se.obmevo.fx.layout.component.ALayoutContainer;

public class CorbitLayoutRoot extends ALayoutContainer<CorbitLayoutRootModel>
{

    public CorbitLayoutRoot()
    {
        super(new CorbitLayoutRootModel());
    }

    @Override
    protected Pane createNode()
    {
        return(null);
    }

    @Override
    public String getLayoutTypeID()
    {
        return("root");
    }

    @Override
    public ALayoutComponentSetupPane<LayoutGridModel> getSetupPane()
    {
        return(null);
    }

}
