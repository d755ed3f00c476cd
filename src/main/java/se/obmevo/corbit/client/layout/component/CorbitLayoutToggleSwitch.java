/*
 * Toggle switch layout component that keeps all behaviour of LayoutToggleSwitch and only supplies
 * the setup pane: each getSetupPane call builds a new LayoutComponentToggleSwitchSetupPane bound
 * to this component.
 */
package se.obmevo.corbit.client.layout.component;

import se.obmevo.corbit.client.layout.setup.ALayoutComponentSetupPane;
import se.obmevo.corbit.client.layout.setup.LayoutComponentToggleSwitchSetupPane;
import se.obmevo.core.layout.LayoutToggleSwitchModel;
import se.obmevo.fx.layout.component.LayoutToggleSwitch;

public class CorbitLayoutToggleSwitch extends LayoutToggleSwitch
{

    public CorbitLayoutToggleSwitch(LayoutToggleSwitchModel mod)
    {
        super(mod);
    }

    @Override
    public ALayoutComponentSetupPane<LayoutToggleSwitchModel> getSetupPane()
    {
        return(new LayoutComponentToggleSwitchSetupPane(this));
    }

}
