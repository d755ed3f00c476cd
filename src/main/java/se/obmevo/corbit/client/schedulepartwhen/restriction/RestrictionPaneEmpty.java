/*
 * Stands for having no restriction: it builds no UI, saves nothing and applies nothing from a
 * model.
 */
package se.obmevo.corbit.client.schedulepartwhen.restriction;

import se.obmevo.corbit.common.SchedulePartWhenRestrictionModel;
import se.obmevo.util.TextUtil;

public class RestrictionPaneEmpty extends SchedulePartWhenRestrictionSetup {

	@Override
	public String getHumanName() {
		return TextUtil.get( "restrictionEmpty" );
	}

	protected void clearImpl() {
	}

	@Override
	public String getRestrictionID() {
		return "";
	}

	@Override
	public SchedulePartWhenRestrictionModel getRestrictionModel() {
		return null;
	}

	@Override
	protected void initUI() {
	}

	@Override
	public void saveRestrictionModel( SchedulePartWhenRestrictionModel mod ) {

	}

	@Override
	public void setRestrictionModelImpl( SchedulePartWhenRestrictionModel mod ) {
	}

}
