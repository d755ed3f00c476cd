/*
 * Offers an allow-all restriction that shows only an information label and has no settings.
 * Clearing, saving and loading do nothing, and it returns null instead of a restriction model.
 */
package se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction;

import javafx.geometry.Pos;
import javafx.scene.control.Label;

import se.obmevo.corbit.client.FilterRestrictionSetup;
import se.obmevo.corbit.common.FilterRestrictionModel;
import se.obmevo.util.TextUtil;

public class RestrictionPaneAllowAll extends FilterRestrictionSetup
{
    private Label mlblAllowAll;

    public RestrictionPaneAllowAll()
    {
        getPaneContent().add( getLabelAllowAll(), 0, 0 );
    }

    @Override
    protected void clearImpl()
    {
    }

    
    
    @Override
    public String getHumanName()
    {
        return TextUtil.get("restrictionAllowAll");
    }

    protected Label getLabelAllowAll()
    {
        if ( mlblAllowAll == null )
        {
            // The label text comes from the key allowAllFilterInfo; it may grow to the full row
            // height and sits vertically centred at the left.
            mlblAllowAll = new Label( TextUtil.get( "allowAllFilterInfo" ));
            mlblAllowAll.setAlignment( Pos.CENTER_LEFT );
            mlblAllowAll.setMaxHeight( Double.MAX_VALUE );
        }
        return mlblAllowAll;
    }

    @Override
    public String getRestrictionID()
    {
        // This fixed ID is the only value the restriction reports besides its name.
        return "allowAll";
    }

    @Override
    public FilterRestrictionModel getRestrictionModel()
    {
        return null;
    }

    @Override
    public void saveRestrictionModel( FilterRestrictionModel mod )
    {
    }

    @Override
    public void setRestrictionModelImpl( FilterRestrictionModel mod )
    {
        
    }
}
