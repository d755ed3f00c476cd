/*
 * Represents the choice of no restriction: it adds no controls, and its clear, save and load hooks
 * do nothing.
 */
package se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction;

import se.obmevo.corbit.client.FilterRestrictionSetup;
import se.obmevo.corbit.common.FilterRestrictionModel;
import se.obmevo.util.TextUtil;

public class RestrictionPaneEmpty extends FilterRestrictionSetup {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getHumanName() {
		return TextUtil.get("restrictionEmpty");
	}

	/**
	 * {@inheritDoc}
	 */
	protected void clearImpl() {
	}

	/**
	 * {@inheritDoc}
	 */
	public String getRestrictionID() {
		return "";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public FilterRestrictionModel getRestrictionModel() {
		// Returning null means that no restriction model is produced when this pane is selected.
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void saveRestrictionModel(FilterRestrictionModel mod) {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setRestrictionModelImpl(FilterRestrictionModel mod) {
	}

}
