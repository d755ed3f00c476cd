/*
 * A menu entry that shows one workflow component model with the renderer for its kind (source,
 * filter or action), plus a round add button on its left. Pressing the button or firing the item
 * adds a copy of the model to the map view of the owning WCMenu; a double click on the entry opens
 * the component editor instead. Components other than actions and filters are disabled while the
 * map already holds an equal model.
 */
package se.obmevo.corbit.client;

import javafx.animation.PauseTransition;
import javafx.beans.binding.Bindings;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.input.MouseEvent;
import javafx.util.Duration;

import se.obmevo.corbit.client.action.ActionRenderer;
import se.obmevo.corbit.client.filter.FilterRenderer;
import se.obmevo.corbit.client.source.SourceRenderer;
import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.AWorkflowFilterModel;
import se.obmevo.corbit.common.AWorkflowSourceModel;
import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.corbit.common.WorkflowComponentCategoryType;
import se.obmevo.fx.LFXUtil;
import se.obmevo.fx.RoundButton;

public class WCMenuItem extends CustomMenuItem
{
    public WCMenuItem(WCMenu menu, IWComponentModel mod)
    {
        mmod = mod;
        mmenu = menu;
        
        AWorkflowComponentRenderer<?> renderer = null;
        RoundButton btn = null;
        
        if (mod instanceof AWorkflowSourceModel)
        {
            // The renderer is built with a null argument and then given the model, which is the
            // component it draws.
            renderer = new SourceRenderer(null);
            ((SourceRenderer)renderer).setStationComponentModel((AWorkflowSourceModel)mod);
        }
        else if (mod instanceof AWorkflowFilterModel)
        {
            renderer = new FilterRenderer(null);
            ((FilterRenderer)renderer).setStationComponentModel((AWorkflowFilterModel)mod);
        }
        else if (mod instanceof AWorkflowActionModel)
        {
            renderer = new ActionRenderer(null);
            ((ActionRenderer)renderer).setStationComponentModel((AWorkflowActionModel)mod);
        }
        
        renderer.setMaxWidth(Double.MAX_VALUE);
        btn = new RoundButton(16);
        btn.setGraphic(LFXUtil.createCircleIconPane(12, "add"));
        // Calls handle directly, so a press on the button adds the component without the 500 ms
        // wait that clicks elsewhere on the entry go through.
        btn.setOnAction((r) -> {
            handle();
            r.consume();
        });
        
        renderer.setLeft(btn);
        // A double click that is not a popup trigger opens the component editor; a single click
        // fires the item's action and closes the popup once the time for a second click has
        // passed. The clicks are taken before the menu would fire the item on each of them;
        // clicks on the add button are left to it.
        RoundButton btnAdd = btn;
        PauseTransition pauseClick = new PauseTransition(Duration.millis(500));
        pauseClick.setOnFinished((r) -> {
            fire();
            getParentPopup().hide();
        });
        renderer.addEventFilter(MouseEvent.MOUSE_CLICKED, (r) -> {
            if (btnAdd.isHover())
                return;
            r.consume();
            if ((r.getClickCount() == 2) && !r.isPopupTrigger())
            {
                pauseClick.stop();
                CorbitClientUtil.editWorkflowComponent(getModel());
            }
            else if (r.getClickCount() == 1)
                pauseClick.playFromStart();
        });
        
        // Each item in the view's workflow list is checked for equality, and the binding is tied
        // to that list, so the entry becomes disabled once an equal model is added and enabled
        // again when it is removed. No such binding is set for actions and filters, so those can
        // be added more than once.
        if ((mod.getCategory() != WorkflowComponentCategoryType.ACTION)
                && (mod.getCategory() != WorkflowComponentCategoryType.FILTER))
            renderer.disableProperty().bind(Bindings.createBooleanBinding(() -> {
                for (IWComponentModel modTmp : getMenu().getView().getWorkflowItems())
                    if (modTmp.equals(mod))
                        return (true);
                
                return (false);
            }, getMenu().getView().getWorkflowItems()));
        
        // Runs when the item fires, which the click handler does after its 500 ms pause.
        setOnAction((evt) -> {
            handle();
        });
        
        setContent(renderer);
    }
    
    private WCMenu getMenu()
    {
        return (mmenu);
    }
    
    public IWComponentModel getModel()
    {
        return (mmod);
    }
    
    /**
     * Adds a copy of the model, not the menu's own instance, and gives the copy the original's
     * VCID explicitly. If createCopy throws, the menu's model itself is added. The target method
     * is chosen from the type of the original model, and the copy is cast to that same type.
     */
    private void handle()
    {
        IWComponentModel mod = getModel();
        String strVCID = mod.getVCID();
        
        try
        {
            mod = mod.createCopy();
        }
        catch (Exception e)
        {
        }
        
        mod.setVCID(strVCID);
        
        if (getModel() instanceof AWorkflowSourceModel)
            getMenu().getView().addSource((AWorkflowSourceModel)mod);
        else if (getModel() instanceof AWorkflowFilterModel)
            getMenu().getView().addFilter((AWorkflowFilterModel)mod);
        else if (getModel() instanceof AWorkflowActionModel)
            getMenu().getView().addAction((AWorkflowActionModel)mod);
    }
    
    private WCMenu mmenu;
    private IWComponentModel mmod;
}
